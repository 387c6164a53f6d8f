/*
 * Shows test results as a header above a scrolling TestResultTable. bindUI subscribes to the view
 * model's resultItems. An INFO or WARN state shows the state text as an overlay on the table and
 * leaves the rows alone. Any other state clears the overlay and replaces all rows with the new
 * list.
 */
package com.garvozo.eventstream.designer.ui.view.test;

import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class TestResultPanel extends JPanel implements View<EventStreamTestViewModel> {
    private final TestResultTable resultsTable;

    public TestResultPanel() {
        resultsTable = new TestResultTable();
        initializeUI();
    }

    private void initializeUI() {
        var scrollPane = new JScrollPane(resultsTable);
        setLayout(new MigLayout("ins 0, gapy 8, wrap 1", "[grow][]", "[][grow]"));
        add(HeaderLabel.forKey("EventStreamWorkspace.TestResultPanel.Title", HeaderLabel.DEFAULT_FONT));
        add(scrollPane, "grow");
    }

    @Override
    public void bindUI(EventStreamTestViewModel vm) {
        // The first callback does nothing; all handling happens in the second, which gets both the
        // property context and the new value.
        vm.resultItems()
                .subscribe(new PropertySubscriber<>(
                        s -> {
                        },
                        (context, value) -> {
                            // The rows are replaced only in the default branch, so the results
                            // from the last completed run stay visible under an INFO or WARN
                            // message.
                            switch (context.state()) {
                                case INFO -> resultsTable.setInfo(context.stateText());
                                case WARN -> resultsTable.setWarn(context.stateText());
                                default -> {
                                    resultsTable.clearAlerts();
                                    updateDiagnostics(value);
                                }
                            }
                        }
                ));
    }

    public void dispose() {
        // Removes only the child components; the table and scroll pane are not rebuilt afterwards.
        removeAll();
    }

    private void updateDiagnostics(List<TestResultItem> diagnostics) {
        resultsTable.setDiagnostics(diagnostics);
    }
}
