// Stand-in for the host platform's AbstractDiagnosticAction: runs a check in the background and
// shows what it reported (errors, warnings, good results) in a dialog when it finishes.
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class AbstractDiagnosticAction extends AbstractAction {

    /**
     * What a check reports to; finished ends the run.
     */
    public interface Callback {
        void error(String message);

        void warning(String message);

        void good(String message);

        void finished();
    }

    private final Component parent;

    protected AbstractDiagnosticAction(Component parent) {
        this.parent = parent;
    }

    protected abstract void runDiagnostics(Callback callback);

    @Override
    public void actionPerformed(ActionEvent e) {
        List<String> lines = new ArrayList<>();
        boolean[] failed = new boolean[1];
        Callback callback = new Callback() {
            @Override
            public synchronized void error(String message) {
                failed[0] = true;
                lines.add("Error: " + message);
            }

            @Override
            public synchronized void warning(String message) {
                lines.add("Warning: " + message);
            }

            @Override
            public synchronized void good(String message) {
                lines.add("OK: " + message);
            }

            @Override
            public synchronized void finished() {
                String text = String.join("\n", lines);
                int type = failed[0] ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, text, "Diagnostics", type));
            }
        };
        Thread.ofVirtual().start(() -> runDiagnostics(callback));
    }
}
