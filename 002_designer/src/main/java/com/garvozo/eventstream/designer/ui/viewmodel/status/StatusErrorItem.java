/*
 * Wraps one stage error as a row for an expandable status table. The constructor turns the error's
 * epoch-millisecond time into a local timestamp string, builds the "name: message" text and fixes
 * the stage label, and all three are final. The expandable state it hands out reads back through
 * getText, so its expanded and unexpanded text are always the error text. Equality and hashing
 * rest on these same three strings.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.status;

import com.garvozo.eventstream.stage.StageError;
import com.garvozo.ignition.designer.gui.expandabletable.ExpandableCell;
import com.garvozo.ignition.designer.gui.region.CellRegionItem;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class StatusErrorItem implements CellRegionItem, ExpandableCell {

    private final ExpandableState expandableState;
    private final String errorText;
    private final String time;
    private final String stage;

    public StatusErrorItem(StageError error, String stageName) {
        var formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
        // Time is resolved to whole seconds in the JVM's default zone, so two errors from one
        // stage with the same text in the same second compare equal.
        LocalDateTime date = Instant.ofEpochMilli(error.time()).atZone(ZoneId.systemDefault()).toLocalDateTime();
        this.time = formatter.format(date);
        this.stage = stageName;
        this.errorText = createErrorText(error);

        expandableState = createExpandableState();
    }

    @Override
    public ExpandableState expandableState() {
        return expandableState;
    }

    private ExpandableState createExpandableState() {
        // The state's id is the stage label, so every error item from one stage shares an id.
        return new ExpandableState() {
            @Override
            public String id() {
                return stage;
            }

            @Override
            public boolean isExpandable() {
                return true;
            }

            @Override
            public String expandedText() {
                return StatusErrorItem.this.getText();
            }

            @Override
            public String unexpandedText() {
                return StatusErrorItem.this.getText();
            }
        };
    }

    public String getTime() {
        return time;
    }

    public String getStage() {
        return stage;
    }

    private String createErrorText(StageError error) {
        // For example, name "Timeout" and message "no reply" give "Timeout: no reply".
        return String.format("%s: %s", error.name(), error.message());
    }

    @Override
    public String getText() {
        return errorText;
    }

    @Override
    public int hashCode() {
        int result = errorText.hashCode();
        result = 31 * result + time.hashCode();
        result = 31 * result + stage.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        StatusErrorItem that = (StatusErrorItem) o;

        if (!errorText.equals(that.errorText)) return false;

        if (!time.equals(that.time)) return false;

        return stage.equals(that.stage);
    }
}
