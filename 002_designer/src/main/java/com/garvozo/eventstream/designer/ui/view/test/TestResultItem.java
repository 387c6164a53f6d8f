/*
 * Turns one stage's diagnostics into a table row with a display name, a short title and optional
 * expandable detail text. toList walks every stage in an EventStreamDiagnostics, builds one item
 * per stage, and holds back the error-stage item so it is appended last. Each item serves the
 * table through key and titleText, and through an ExpandableState whose id is the key and whose
 * expanded text holds the error list.
 */
package com.garvozo.eventstream.designer.ui.view.test;

import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.designer.EventStreamUtils;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.designer.gui.expandabletable.ExpandableCell;
import com.garvozo.ignition.designer.gui.region.CellRegionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper for the stage specific diagnostics, enhancing them with a name.
 */
public class TestResultItem implements CellRegionItem, ExpandableCell {
    private final ExpandableState expandableState;
    private final String titleText;
    private final String expandedText;
    private final String name;

    public TestResultItem(String name, String type, StageDiagnostics diagnostics) {
        // name and type must be non-null, because isEmpty and replace are called on them. An empty
        // type leaves the name without a suffix.
        if (!type.isEmpty()) {
            type = " : " + type;
        }
        // For example, name "my-stage" with type "Script" gives "My stage : Script"; capitalize
        // changes only the first character.
        this.name = String.format("%s%s", StringUtils.capitalize(name.replace("-", " ")), type);

        // Show the errors when the state itself does not report a fault.
        if (!(diagnostics.state() instanceof StageState.Faulted) && !diagnostics.errors().isEmpty()) {
            titleText = "ERROR";
            expandedText = diagnostics.errors().toString();
        } else {
            // For a faulted state, or when there are no errors, the title is the state's text and
            // the expanded text stays empty, so the row cannot expand.
            titleText = diagnostics.state().toString();
            expandedText = "";
        }
        expandableState = createExpandableState();
    }

    @Override
    public ExpandableState expandableState() {
        return expandableState;
    }

    private ExpandableState createExpandableState() {
        // The anonymous state reads the item's fields when it is called: id is the key (name), and
        // the collapsed text is titleText.
        return new ExpandableState() {
            @Override
            public String id() {
                return key();
            }

            @Override
            public boolean isExpandable() {
                return TestResultItem.this.isExpandable();
            }

            @Override
            public String expandedText() {
                return expandedText;
            }

            @Override
            public String unexpandedText() {
                return titleText();
            }
        };
    }

    private boolean isExpandable() {
        // A row is expandable only in the "ERROR" case, since the constructor's other branch
        // always leaves expandedText empty.
        return !(expandedText == null || expandedText.isEmpty());
    }


    @Override
    public String key() {
        return name;
    }

    @Override
    public String titleText() {
        return titleText;
    }

    /**
     * Rows follow the iteration order of the stageDiagnostics map, except for the error-stage
     * item.
     */
    public static List<TestResultItem> toList(EventStreamDiagnostics diagnostics, HandlerRegistry handlerRegistry) {
        List<TestResultItem> list = new ArrayList<>();
        TestResultItem onErrorTestResultItem = null;
        for (Map.Entry<String, StageDiagnostics> stageDiagnosticsEntry : diagnostics.stageDiagnostics().entrySet()) {
            StageDiagnostics stageDiagnostics = stageDiagnosticsEntry.getValue();
            var type = EventStreamUtils.getHandlerTypeString(stageDiagnostics, handlerRegistry);
            var item = new TestResultItem(
                    stageDiagnostics.name(),
                    type,
                    stageDiagnosticsEntry.getValue()
            );
            // Only one error item is kept: if several stages count as errors, each later one
            // replaces the earlier, so only the last one seen is appended.
            if (EventStreamUtils.isError(stageDiagnostics)) {
                // Do not add errors yet as they should always be last
                onErrorTestResultItem = item;
            } else {
                list.add(item);
            }
        }

        // Add error diagnostic at end of list
        if (onErrorTestResultItem != null) {
            list.add(onErrorTestResultItem);
        }

        return list;
    }
}
