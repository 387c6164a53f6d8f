// Stand-in for the host platform's ExtensionFunctionPanel: edits the body of a script function
// under its def line, which is built from the function's descriptor. The stand-in shows no code
// hints, so the hint supplier is not read.
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class ExtensionFunctionPanel extends JPanel {

    public static final Font SCRIPT_HEADER_FONT = new Font(Font.MONOSPACED, Font.BOLD, 12);

    /**
     * Hints for scripts that run in the gateway.
     */
    public static final Supplier<PackageTreeNode> GATEWAY_HINTS = PackageTreeNode::new;

    private final JLabel headerLabel = new JLabel();
    private final JTextArea scriptArea = new JTextArea();

    public ExtensionFunctionPanel(Supplier<PackageTreeNode> hints) {
        super(new BorderLayout(0, 4));
        scriptArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        scriptArea.setTabSize(4);
        add(headerLabel, BorderLayout.NORTH);
        add(new JScrollPane(scriptArea), BorderLayout.CENTER);
    }

    public void setScriptHeaderFont(Font font) {
        headerLabel.setFont(font);
    }

    /**
     * Shows the descriptor's def line, with its description and parameters as the tooltip.
     */
    public void setDescriptor(ExtensionFunctionDescriptor descriptor) {
        headerLabel.setText(descriptor.buildDef().strip());
        headerLabel.setToolTipText("<html>" + descriptor.description() + "<br>" + descriptor.params().stream()
            .map(param -> "<b>" + param.name() + "</b>: " + param.description())
            .collect(Collectors.joining("<br>")) + "</html>");
    }

    public String getUserScript() {
        return scriptArea.getText();
    }

    public void setUserScript(String script) {
        scriptArea.setText(script);
    }

    /**
     * The text component that holds the function body.
     */
    public JTextComponent getUserScriptComponent() {
        return scriptArea;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        scriptArea.setEnabled(enabled);
        headerLabel.setEnabled(enabled);
    }
}
