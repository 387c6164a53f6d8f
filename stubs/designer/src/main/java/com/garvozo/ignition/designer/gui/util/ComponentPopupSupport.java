// Stand-in for the host platform's ComponentPopupSupport: a popup beside a button that shows a
// content panel made on demand, with an Insert button that hands the popup to a callback.
package com.garvozo.ignition.designer.gui.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

public class ComponentPopupSupport<C extends JComponent> {

    /**
     * Which way the popup opens from the button.
     */
    public enum Orientation { LEFT, RIGHT }

    /**
     * The popup's content: a panel that holds a component.
     */
    public static class ContentPanel<C extends JComponent> extends JPanel {
        private final C content;

        public ContentPanel(C content) {
            this.content = content;
        }

        public C getContent() {
            return content;
        }
    }

    public static <C extends JComponent> ContentPanel<C> createContentPanel(C content) {
        return new ContentPanel<>(content);
    }

    private final Supplier<ContentPanel<C>> contentSupplier;
    private final JComponent invoker;
    private final Predicate<ComponentPopupSupport<C>> onAccept;
    private final Dimension size;
    private final Orientation orientation;
    private JPopupMenu popup;
    private ContentPanel<C> contentPanel;

    /**
     * @param onAccept called when the user presses Insert; the popup closes when it returns true
     */
    public ComponentPopupSupport(Supplier<ContentPanel<C>> contentSupplier, JComponent invoker,
                                 Predicate<ComponentPopupSupport<C>> onAccept, Dimension size, Orientation orientation) {
        this.contentSupplier = contentSupplier;
        this.invoker = invoker;
        this.onAccept = onAccept;
        this.size = size;
        this.orientation = orientation;
    }

    public Component getContentComponent() {
        return contentPanel;
    }

    public void togglePopup() {
        if (popup != null && popup.isVisible()) {
            popup.setVisible(false);
            return;
        }
        contentPanel = contentSupplier.get();
        JButton insert = new JButton("Insert");
        insert.addActionListener(e -> {
            if (onAccept.test(this)) {
                popup.setVisible(false);
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(contentPanel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new MigLayout("ins 4", "push[]", ""));
        buttons.add(insert);
        panel.add(buttons, BorderLayout.SOUTH);
        panel.setPreferredSize(size);
        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        popup.add(panel, BorderLayout.CENTER);
        int x = orientation == Orientation.LEFT ? invoker.getWidth() - size.width : 0;
        popup.show(invoker, x, invoker.getHeight());
    }
}
