package com.garvozo.eventstream.designer.ui.view.buffer;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.buffer.BufferSectionPanelViewModel;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Buffer section: how long to wait for quiet (debounce), the longest wait, the queue size and what
 * to drop when the queue overflows, all bound to one view model.
 */
public class BufferSectionPanel extends SectionPanel implements View<BufferSectionPanelViewModel> {

    /**
     * The two wait spinners hold Long milliseconds, the queue size an Integer (0 means unbounded).
     */
    private final JSpinner debounce = createSpinnerForLong();
    private final JSpinner maxWait = createSpinnerForLong();
    private final JSpinner maxQueueSize =
        new JSpinner(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE), Integer.valueOf(100)));
    private final JComboBox<BatchConfig.Overflow> overflow = new JComboBox<>(BatchConfig.Overflow.values());

    public BufferSectionPanel(BufferSectionPanelViewModel viewModel) {
        initializeUI();
        bindUI(viewModel);
    }

    private void initializeUI() {
        // Two equal columns (size group a) of label-over-field pairs; "wrap 4" keeps each label
        // close to its field.
        setLayout(new MigLayout("ins 16, gapy 8, gapx 16, wrap 2", "[sg a, fill][sg a, fill]", ""));

        add(new JLabel(i18n("EventStreamWorkspace.BufferSectionPanel.Debounce")));
        add(new JLabel(i18n("EventStreamWorkspace.BufferSectionPanel.MaxWait")), "wrap 4");
        add(debounce);
        add(maxWait);
        add(new JLabel(i18n("EventStreamWorkspace.BufferSectionPanel.MaxQueueSize")));
        add(new JLabel(i18n("EventStreamWorkspace.BufferSectionPanel.Overflow")), "wrap 4");
        add(maxQueueSize);
        add(overflow);

        setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
    }

    private JSpinner createSpinnerForLong() {
        Long value = 0L, min = 0L, max = Long.MAX_VALUE, step = 100L;
        return new JSpinner(new SpinnerNumberModel(value, min, max, step));
    }

    @Override
    public void bindUI(BufferSectionPanelViewModel vm) {
        // Every binding made here is released by disposeAndClean(this) in dispose.
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        SwingBinders.bind(debounce, vm.debounce(), vm::setDebounce, context);
        SwingBinders.bind(maxWait, vm.maxWait(), vm::setMaxWait, context);
        SwingBinders.bind(maxQueueSize, vm.maxQueueSize(), vm::setMaxQueueSize, context);
        SwingBinders.bindSelection(overflow, vm.overflow(), vm::setOverflow, context);
        context.addDisposable(vm);
    }

    @Override
    public void dispose() {
        BinderContext.disposeAndClean(this);
    }
}
