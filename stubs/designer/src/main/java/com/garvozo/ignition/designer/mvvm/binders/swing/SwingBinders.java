// Stand-in for the host platform's SwingBinders: keeps Swing components and property publishers in
// step. Publisher values reach the component on the event thread; the user's changes go to the
// setter. Changes the binder makes itself are not passed back to the setter.
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.gui.DisplayText;
import com.garvozo.ignition.designer.gui.JSplitButton;
import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.gui.attributetextpane.AttributeTextPane;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComboBox;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;
import com.garvozo.ignition.designer.gui.flowpane.FlowCell;
import com.garvozo.ignition.designer.gui.flowpane.FlowPanel;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

public final class SwingBinders {

    private static final Object UPDATING = new Object();
    /**
     * How long typing must pause before an attributed text pane hands its text on.
     */
    private static final int TEXT_PAUSE_MS = 500;

    private SwingBinders() {
    }

    private static <T> void subscribe(PropertyPublisherReadOnly<T> publisher, BinderContext context, Consumer<T> onValue) {
        publisher.subscribe(PropertySubscriber.create(context, onValue));
    }

    /**
     * Runs a change the binder makes, marked so the component's listeners do not pass it on.
     */
    private static void quietly(JComponent component, Runnable change) {
        Object before = component.getClientProperty(UPDATING);
        component.putClientProperty(UPDATING, Boolean.TRUE);
        try {
            change.run();
        } finally {
            component.putClientProperty(UPDATING, before);
        }
    }

    private static boolean isQuiet(JComponent component) {
        return component.getClientProperty(UPDATING) != null;
    }

    // -- one way: publisher to component

    public static <T> void bind(JComboBox<T> comboBox, PropertyPublisherReadOnly<? extends Collection<? extends T>> items, BinderContext context) {
        subscribe(items, context, values -> setComboItems(comboBox, values));
    }

    public static <T> void bindList(JComboBox<T> comboBox, PropertyPublisherReadOnly<? extends List<? extends T>> items, BinderContext context) {
        subscribe(items, context, values -> setComboItems(comboBox, values));
    }

    private static <T> void setComboItems(JComboBox<T> comboBox, Collection<? extends T> values) {
        quietly(comboBox, () -> {
            Object selected = comboBox.getSelectedItem();
            var model = new DefaultComboBoxModel<T>();
            if (values != null) {
                values.forEach(model::addElement);
            }
            comboBox.setModel(model);
            comboBox.setSelectedItem(model.getIndexOf(selected) >= 0 ? selected : null);
        });
    }

    public static <T> void bind(JList<T> list, PropertyPublisherReadOnly<? extends List<? extends T>> items, BinderContext context) {
        subscribe(items, context, values -> quietly(list, () -> {
            T selected = list.getSelectedValue();
            var model = new DefaultListModel<T>();
            if (values != null) {
                values.forEach(model::addElement);
            }
            list.setModel(model);
            if (selected != null && model.contains(selected)) {
                list.setSelectedValue(selected, true);
            }
        }));
    }

    public static void bind(JLabel label, PropertyPublisherReadOnly<String> text, BinderContext context) {
        subscribe(text, context, label::setText);
    }

    public static <T> void bind(BindableTable<T> table, PropertyPublisherReadOnly<? extends List<T>> items, BinderContext context) {
        subscribe(items, context, values -> quietly(table, () -> {
            T selected = table.getSelectedItem();
            table.getTableModel().setItems(values);
            table.setSelectedItem(selected);
        }));
    }

    public static <T> void bind(ExpressionValueComboBox<T> comboBox, PropertyPublisherReadOnly<? extends List<? extends T>> items, BinderContext context) {
        subscribe(items, context, values -> quietly(comboBox, () -> comboBox.setItems(values)));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> void bind(FlowPanel<T> flowPanel, PropertyPublisherReadOnly<? extends List<T>> items,
                                Function<? super T, ? extends FlowCell> cellFactory, BinderContext context) {
        subscribe(items, context, values -> quietly(flowPanel, () -> {
            List<FlowCell<T>> cells = new ArrayList<>();
            if (values != null) {
                values.forEach(value -> cells.add(cellFactory.apply(value)));
            }
            flowPanel.setCells(cells);
        }));
    }

    public static void bindEnabled(Component component, PropertyPublisherReadOnly<Boolean> enabled, BinderContext context) {
        subscribe(enabled, context, value -> component.setEnabled(Boolean.TRUE.equals(value)));
    }

    public static void bindState(ResultDisplayBar bar, PropertyPublisherReadOnly<ResultDisplayBar.State> state, BinderContext context) {
        subscribe(state, context, bar::setState);
    }

    public static void bindMessage(ResultDisplayBar bar, PropertyPublisherReadOnly<String> message, BinderContext context) {
        subscribe(message, context, bar::setMessage);
    }

    public static <T, C extends JComponent> void bindSelection(HolderPanel<C> holder, PropertyPublisherReadOnly<T> selection,
                                                               Function<? super T, ? extends C> toComponent, BinderContext context) {
        subscribe(selection, context, value -> holder.setComponent(toComponent.apply(value)));
    }

    public static <T> void bindSelection(JSplitButton button, PropertyPublisherReadOnly<T> selection,
                                         Function<? super T, String> toText, BinderContext context) {
        subscribe(selection, context, value -> button.setText(value == null ? "" : toText.apply(value)));
    }

    /**
     * One menu item per option; choosing one passes it to the setter.
     */
    public static <T> void bindWithSelection(JPopupMenu menu, PropertyPublisherReadOnly<? extends List<? extends T>> options,
                                             Consumer<T> setter, BinderContext context) {
        subscribe(options, context, values -> {
            menu.removeAll();
            if (values != null) {
                for (T option : values) {
                    var item = new JMenuItem(option instanceof DisplayText text ? text.getText() : String.valueOf(option));
                    item.addActionListener(e -> setter.accept(option));
                    menu.add(item);
                }
            }
        });
    }

    // -- both ways

    public static void bind(AbstractButton button, Runnable action, BinderContext context) {
        ActionListener listener = e -> action.run();
        button.addActionListener(listener);
        context.addDisposable(() -> button.removeActionListener(listener));
    }

    public static void bind(AbstractButton button, PropertyPublisherReadOnly<Boolean> selected, Consumer<Boolean> setter, BinderContext context) {
        ItemListener listener = e -> {
            if (!isQuiet(button)) {
                setter.accept(button.isSelected());
            }
        };
        button.addItemListener(listener);
        context.addDisposable(() -> button.removeItemListener(listener));
        subscribe(selected, context, value -> quietly(button, () -> button.setSelected(Boolean.TRUE.equals(value))));
    }

    public static void bind(JTextComponent textComponent, PropertyPublisherReadOnly<String> text, Consumer<String> setter, BinderContext context) {
        DocumentListener listener = onDocumentChange(() -> {
            if (!isQuiet(textComponent)) {
                setter.accept(textComponent.getText());
            }
        });
        textComponent.getDocument().addDocumentListener(listener);
        context.addDisposable(() -> textComponent.getDocument().removeDocumentListener(listener));
        subscribe(text, context, value -> {
            String newText = value == null ? "" : value;
            if (!newText.equals(textComponent.getText())) {
                quietly(textComponent, () -> textComponent.setText(newText));
            }
        });
    }

    public static void bind(ExtensionFunctionPanel panel, PropertyPublisherReadOnly<String> userScript, Consumer<String> setter, BinderContext context) {
        bind(panel.getUserScriptComponent(), userScript, setter, context);
    }

    @SuppressWarnings("unchecked")
    public static <T> void bind(JSpinner spinner, PropertyPublisherReadOnly<T> value, Consumer<T> setter, BinderContext context) {
        ChangeListener listener = e -> {
            if (!isQuiet(spinner)) {
                setter.accept((T) spinner.getValue());
            }
        };
        spinner.addChangeListener(listener);
        context.addDisposable(() -> spinner.removeChangeListener(listener));
        subscribe(value, context, newValue -> {
            if (newValue != null && !newValue.equals(spinner.getValue())) {
                quietly(spinner, () -> spinner.setValue(newValue));
            }
        });
    }

    public static void bind(ExpressionValueTextField field, PropertyPublisherReadOnly<ExpressionValue> value,
                            Consumer<ExpressionValue> setter, BinderContext context) {
        ChangeListener listener = e -> {
            if (!isQuiet(field)) {
                setter.accept(field.getExpressionValue());
            }
        };
        field.addChangeListener(listener);
        context.addDisposable(() -> field.removeChangeListener(listener));
        subscribe(value, context, newValue -> {
            if (!Objects.equals(newValue, field.getExpressionValue())) {
                quietly(field, () -> field.setExpressionValue(newValue));
            }
        });
    }

    /**
     * The pane shows the publisher's text with its attributes. When the user edits, onTextStart
     * gets the edited text at once and onText gets the plain text, stamped, once typing pauses.
     */
    public static void bind(AttributeTextPane pane, PropertyPublisherReadOnly<AttributedText> text,
                            BiConsumer<String, LocalDateTime> onText, Consumer<AttributedText> onTextStart, BinderContext context) {
        Timer pause = new Timer(TEXT_PAUSE_MS, e -> onText.accept(pane.getText(), LocalDateTime.now()));
        pause.setRepeats(false);
        DocumentListener listener = onDocumentChange(() -> {
            if (!isQuiet(pane)) {
                onTextStart.accept(new AttributedText(pane.getText(), List.of(), LocalDateTime.now()));
                pause.restart();
            }
        });
        pane.getDocument().addDocumentListener(listener);
        context.addDisposable(() -> {
            pause.stop();
            pane.getDocument().removeDocumentListener(listener);
        });
        subscribe(text, context, value -> quietly(pane, () -> showAttributedText(pane, value)));
    }

    private static void showAttributedText(AttributeTextPane pane, AttributedText value) {
        AttributedText shown = value == null ? AttributedText.EMPTY : value;
        int caret = pane.getCaretPosition();
        if (!shown.text().equals(pane.getText())) {
            pane.setText(shown.text());
        }
        StyledDocument document = pane.getStyledDocument();
        document.setCharacterAttributes(0, document.getLength(), new SimpleAttributeSet(), true);
        for (AttributeSpan span : shown.spans()) {
            document.setCharacterAttributes(span.start(), span.length(), span.attributes(), true);
        }
        pane.setCaretPosition(Math.min(caret, document.getLength()));
        pane.repaint();
    }

    private static DocumentListener onDocumentChange(Runnable onChange) {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onChange.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onChange.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // attribute changes are not edits
            }
        };
    }

    // -- selection, both ways

    @SuppressWarnings("unchecked")
    public static <T> void bindSelection(JComboBox<T> comboBox, PropertyPublisherReadOnly<T> selection, Consumer<T> setter, BinderContext context) {
        ActionListener listener = e -> {
            if (!isQuiet(comboBox)) {
                setter.accept((T) comboBox.getSelectedItem());
            }
        };
        comboBox.addActionListener(listener);
        context.addDisposable(() -> comboBox.removeActionListener(listener));
        subscribe(selection, context, value -> quietly(comboBox, () -> comboBox.setSelectedItem(value)));
    }

    public static <T> void bindSelection(JList<T> list, PropertyPublisherReadOnly<T> selection, Consumer<T> setter, BinderContext context) {
        ListSelectionListener listener = e -> {
            if (!e.getValueIsAdjusting() && !isQuiet(list)) {
                setter.accept(list.getSelectedValue());
            }
        };
        list.addListSelectionListener(listener);
        context.addDisposable(() -> list.removeListSelectionListener(listener));
        subscribe(selection, context, value -> quietly(list, () -> {
            if (value == null) {
                list.clearSelection();
            } else {
                list.setSelectedValue(value, true);
            }
        }));
    }

    public static <T> void bindSelection(BindableTable<T> table, PropertyPublisherReadOnly<T> selection, Consumer<T> setter, BinderContext context) {
        ListSelectionListener listener = e -> {
            if (!e.getValueIsAdjusting() && !isQuiet(table)) {
                setter.accept(table.getSelectedItem());
            }
        };
        table.getSelectionModel().addListSelectionListener(listener);
        context.addDisposable(() -> table.getSelectionModel().removeListSelectionListener(listener));
        subscribe(selection, context, value -> quietly(table, () -> table.setSelectedItem(value)));
    }

    public static <T> void bindSelection(FlowPanel<T> flowPanel, PropertyPublisherReadOnly<T> selection, Consumer<T> setter, BinderContext context) {
        Consumer<T> listener = value -> {
            if (!isQuiet(flowPanel)) {
                setter.accept(value);
            }
        };
        flowPanel.addSelectionListener(listener);
        context.addDisposable(() -> flowPanel.removeSelectionListener(listener));
        subscribe(selection, context, value -> quietly(flowPanel, () -> flowPanel.setSelectedValue(value)));
    }

    public static <T> void bindSelection(ExpressionValueComboBox<T> comboBox, PropertyPublisherReadOnly<ExpressionValue> selection,
                                         Consumer<ExpressionValue> setter, BinderContext context) {
        ChangeListener listener = e -> {
            if (!isQuiet(comboBox)) {
                setter.accept(comboBox.getExpressionValue());
            }
        };
        comboBox.addChangeListener(listener);
        context.addDisposable(() -> comboBox.removeChangeListener(listener));
        subscribe(selection, context, value -> {
            if (!Objects.equals(value, comboBox.getExpressionValue())) {
                quietly(comboBox, () -> comboBox.setExpressionValue(value));
            }
        });
    }
}
