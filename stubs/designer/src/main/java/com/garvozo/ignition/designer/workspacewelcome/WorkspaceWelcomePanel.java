// Stand-in for the host platform's WorkspaceWelcomePanel: a workspace's home tab, a title with
// where to read more (the gateway's page for the feature and the documentation link) above the
// panels the subclass makes.
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class WorkspaceWelcomePanel extends JPanel {

    /**
     * @param gatewayPagePath the path of the feature's page on the gateway's web interface
     * @param docsUrl         the feature's documentation, opened in the browser when clicked
     */
    protected WorkspaceWelcomePanel(String title, String gatewayPagePath, String docsUrl) {
        setLayout(new MigLayout("ins 24, gapy 16, wrap 1, fillx", "[grow, fill]", ""));
        setBackground(IgnitionLookAndFeel.Colors.Base100);

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
        add(titleLabel);

        JLabel gatewayLabel = new JLabel("Gateway page: " + gatewayPagePath);
        gatewayLabel.setForeground(IgnitionLookAndFeel.Colors.Base800);
        add(gatewayLabel);

        JLabel docsLabel = new JLabel("<html><a href=''>Documentation</a></html>");
        docsLabel.setToolTipText(docsUrl);
        docsLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        docsLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(URI.create(docsUrl));
                } catch (Exception ex) {
                    docsLabel.setText(docsUrl);
                }
            }
        });
        add(docsLabel);

        createPanels().forEach(panel -> add(panel, "growx"));
    }

    protected abstract List<JComponent> createPanels();
}
