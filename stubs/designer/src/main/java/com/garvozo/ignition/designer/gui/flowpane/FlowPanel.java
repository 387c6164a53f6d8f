// Stand-in for the host platform's FlowPanel: the cells of a flow side by side, arrows between
// flowing cells, a divider before a cell marked "divider"; a click selects a cell's value.
package com.garvozo.ignition.designer.gui.flowpane;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class FlowPanel<T> extends JPanel {

    private final List<FlowCell<T>> cells = new ArrayList<>();
    private final List<Consumer<T>> selectionListeners = new CopyOnWriteArrayList<>();

    public static <T> FlowPanel<T> create() {
        return new FlowPanel<>();
    }

    protected FlowPanel() {
        setLayout(new MigLayout("ins 0, gapx 0, hidemode 3", "", "[fill]"));
    }

    public void setCells(List<FlowCell<T>> newCells) {
        removeAll();
        cells.clear();
        cells.addAll(newCells);
        FlowCell<T> previous = null;
        for (FlowCell<T> cell : cells) {
            if (cell.hasMarker("divider")) {
                add(new JSeparator(SwingConstants.VERTICAL), "growy, gapx 8 8");
            }
            cell.setLeadingArrow(previous != null && previous.getType() == FlowCell.Type.FLOW && cell.getType() == FlowCell.Type.FLOW);
            cell.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    setSelectedValue(cell.getValue());
                    selectionListeners.forEach(listener -> listener.accept(cell.getValue()));
                }
            });
            add(cell);
            previous = cell;
        }
        revalidate();
        repaint();
    }

    public void setSelectedValue(T value) {
        cells.forEach(cell -> cell.setSelected(value != null && Objects.equals(cell.getValue(), value)));
    }

    public void addSelectionListener(Consumer<T> listener) {
        selectionListeners.add(listener);
    }

    public void removeSelectionListener(Consumer<T> listener) {
        selectionListeners.remove(listener);
    }
}
