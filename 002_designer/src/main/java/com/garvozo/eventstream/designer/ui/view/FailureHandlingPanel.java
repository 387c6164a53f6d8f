/*
 * Lays out and binds the failure-handling editor for a handler: combo boxes for the failure mode,
 * retry policy and retry-failure type, plus spinners for the retry and exponential settings.
 * bindUI ties each input to its view model property and subscribes to two visibility flags, each
 * of which shows or hides a whole group of components. The inputs and their labels are placed on a
 * four-column MigLayout grid, where the hide modes decide whether hidden components still hold
 * cells. The bindings and subscriptions register with one BinderContext keyed to this panel, and
 * dispose releases that context.
 */
package com.garvozo.eventstream.designer.ui.view;

import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.designer.ui.viewmodel.FailureHandlingPanelViewModel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Handles the display of the Failure Handling for Handlers
 */

public class FailureHandlingPanel extends JPanel implements View<FailureHandlingPanelViewModel> {

    /**
     * Each combo is filled with its enum's values in declaration order, so a new enum constant
     * becomes a new choice without changing this panel.
     */
    private final JComboBox<HandlerConfig.FailureConfig.Type> failureType =
        new JComboBox<>(HandlerConfig.FailureConfig.Type.values());
    private final JComboBox<HandlerConfig.RetryPolicy.Type> retryPolicyType =
        new JComboBox<>(HandlerConfig.RetryPolicy.Type.values());
    private final JComboBox<FailureHandlingPanelViewModel.RetryFailureType> retryFailure = new JComboBox<>(
        FailureHandlingPanelViewModel.RetryFailureType.values());
    /**
     * The count and multiplier spinners use Integer models and the two delay spinners use Long
     * models; every spinner starts at 0 and is limited to 0..1000 in steps of 1.
     */
    private final JSpinner retryCount = createSpinner();
    private final JSpinner retryDelay = createSpinnerForLong();
    private final JSpinner exponentialMultiplier = createSpinner();
    private final JSpinner exponentialDelayMax = createSpinnerForLong();
    /**
     * This group is toggled by retryVisible. It starts with the retry inputs, and initializeUI
     * appends their labels, so hiding the group hides both the inputs and their labels.
     */
    private final ArrayList<Component> retryComponentList = new ArrayList<>(
        Arrays.asList(retryPolicyType, retryCount, retryDelay, retryFailure)
    );
    /**
     * This group is toggled by exponentialVisible. initializeUI appends the two labels and the
     * vertical strut, so the spacer vanishes together with the exponential row.
     */
    private final ArrayList<Component> exponentialComponentList = new ArrayList<>(
        Arrays.asList(exponentialMultiplier, exponentialDelayMax)
    );

    public FailureHandlingPanel() {
        initializeUI();
    }

    private void initializeUI() {
        // Handler retry policy type Labels
        var retryStrategyLabel = new JLabel("Retry Strategy");
        var retryCountLabel = new JLabel("Retry Count");
        var retryDelayLabel = new JLabel("Retry Delay (ms)");
        var retryFailureLabel = new JLabel("Retry Failure");

        retryComponentList.addAll(List.of(retryStrategyLabel, retryCountLabel, retryDelayLabel, retryFailureLabel));
        //Exponential retry Policy type labels

        Component gapy = Box.createVerticalStrut(8);
        var exponentialMultiplierLabel = new JLabel("Multiplier");
        var exponentialDelayMaxLabel = new JLabel("Max Delay (ms)");
        // The 8-pixel strut belongs to the exponential group rather than the retry group, so the
        // space above the exponential row appears only when that row does.
        exponentialComponentList.addAll(List.of(exponentialMultiplierLabel, exponentialDelayMaxLabel, gapy));

        // The grid has four columns in size group a, so all columns have equal width and fill the
        // panel width. With wrap 4 a new row starts after every fourth cell, and any component
        // without its own hidemode uses 2, which shrinks it to zero size when hidden.
        setLayout(new MigLayout("ins 0, gapy 0, gapx 16, wrap 4, hidemode 2, fillx", "[sg a, fill][sg a, fill][sg a, fill][sg a, fill]", ""));

        // Layout the handler panel
        add(HeaderLabel.forKey("EventStream.Handlers.FailureHandling.Title", HeaderLabel.DEFAULT_FONT), "span 4, wrap 8");
        // In each of the first two rows, two cells spanning two columns each fill the four
        // columns; each label sits above the combo it names.
        add(new JLabel("Failure Mode"), "span 2");
        add(retryStrategyLabel, "span 2, wrap 4");
        add(failureType, "span 2");
        add(retryPolicyType, "hidemode 3, span 2, wrap 8");
        // A component with hidemode 3 leaves the grid entirely while hidden, so the rows below do
        // not keep empty cells for it.
        add(retryCountLabel, "hidemode 3");
        add(retryDelayLabel, "hidemode 3");
        add(retryFailureLabel, "hidemode 3, span 2, wrap 4");

        // retryCount and retryDelay have no hidemode of their own, so they fall back to the
        // layout's hidemode 2: while hidden they shrink to zero size but still occupy their cells.
        add(retryCount);
        add(retryDelay);
        add(retryFailure, "span 2, hidemode 3");

        add(gapy, "span 4, hidemode 3");
        add(exponentialMultiplierLabel, "hidemode 3");
        add(exponentialDelayMaxLabel, "hidemode 3, wrap 2");
        add(exponentialMultiplier, "hidemode 3");
        add(exponentialDelayMax, "hidemode 3");
    }

    private JSpinner createSpinnerForLong() {
        // Boxed Long bounds make the model step in Long values rather than Integer values.
        Long val = 0L, min = 0L, max = 1000L, step = 1L;
        SpinnerNumberModel model = new SpinnerNumberModel(val, min, max, step);
        return new JSpinner(model);
    }

    private JSpinner createSpinner() {
        Integer value = 0, min = 0, max = 1000, step = 1;
        SpinnerNumberModel model = new SpinnerNumberModel(value, min, max, step);
        return new JSpinner(model);
    }

    @Override
    public void bindUI(FailureHandlingPanelViewModel vm) {
        // This fetches or creates the context tied to this panel; every binding and subscription
        // below registers with it, so dispose can release them all together.
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        // Each bind call pairs a widget with its view model property stream and the matching
        // setter, all registered under the same context.
        SwingBinders.bind(retryCount, vm.retryCount(), vm::setRetryCount, context);
        SwingBinders.bind(retryDelay, vm.retryDelay(), vm::setRetryDelay, context);
        SwingBinders.bindSelection(retryPolicyType, vm.retryPolicyType(), vm::setRetryPolicyType, context);
        SwingBinders.bindSelection(failureType, vm.failureType(), vm::setFailureType, context);
        SwingBinders.bindSelection(retryFailure, vm.retryFailureType(), vm::setRetryFailureType, context);
        SwingBinders.bind(exponentialMultiplier, vm.exponentialMultiplier(), vm::setExponentialMultiplier, context);
        SwingBinders.bind(exponentialDelayMax, vm.exponentialDelayMax(), vm::setExponentialDelayMax, context);

        // The view model decides which groups are shown. For example, a retryVisible emission of
        // false hides the policy combo, the count spinner, the delay spinner, the retry-failure
        // combo and their four labels.
        vm.retryVisible().subscribe(PropertySubscriber.create(context, this::setRetryComponentsVisible));
        vm.exponentialVisible().subscribe(PropertySubscriber.create(context, this::setExponentialComponentsVisible));
    }

    private void setRetryComponentsVisible(boolean isVisible) {
        retryComponentList.forEach(component -> component.setVisible(isVisible));
    }

    private void setExponentialComponentsVisible(boolean isVisible) {
        exponentialComponentList.forEach(component -> component.setVisible(isVisible));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // JPanel.setEnabled does not cascade to child components, so each input is set explicitly;
        // the labels and the header are not changed.
        super.setEnabled(enabled);

        failureType.setEnabled(enabled);
        retryCount.setEnabled(enabled);
        retryDelay.setEnabled(enabled);
        retryFailure.setEnabled(enabled);
        retryPolicyType.setEnabled(enabled);
        exponentialDelayMax.setEnabled(enabled);
        exponentialMultiplier.setEnabled(enabled);
    }

    public void dispose() {
        // Releases everything that bindUI registered under this panel's context.
        BinderContext.disposeAndClean(this);
    }
}
