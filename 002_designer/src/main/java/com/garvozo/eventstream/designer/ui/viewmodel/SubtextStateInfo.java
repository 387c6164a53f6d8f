/*
 * Immutable state shown in the subtext panel: a display State, an optional message and a set of
 * modifier flags. Each State constant resolves its 16x16 icon and localized label once, when the
 * enum is initialized. The two factories differ only in whether a message is given, and has() asks
 * the flag set directly.
 */
package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;
import java.util.Set;

import javax.swing.Icon;

public record SubtextStateInfo(State state, String message, Set<Flag> flags) {

    public boolean has(Flag flag) {
        // The set is used exactly as the factories or constructor received it; nothing substitutes
        // an empty set.
        return flags.contains(flag);
    }

    public enum State {
        //@formatter:off
        STOPPED         ("power",         "Stopped"),
        SHUTTING_DOWN   ("power",         "ShuttingDown"),
        STARTING_UP     ("preview",       "StartingUp"),
        RUNNING         ("preview",       "Running"),
        DISABLED        ("disabled",      "Disabled"),
        PENDING_SAVE    ("pending-save",  "PendingSave"),
        FAILED          ("error_16",      "Failed"),
        UNKNOWN         ("",              "Unknown");
        //@formatter:on

        State(String iconName, String i18nKey) {
            // Only UNKNOWN has a blank icon name, so its icon() returns null.
            if (iconName.isBlank()) {
                icon = null;
            } else {
                // Icons are always requested at 16 by 16, tinted by getIconColor.
                icon = SvgIconUtil.getIcon(iconName, 16, 16, getIconColor(iconName));
            }
            // The key is built from the constant's i18n key; for RUNNING it is
            // EventStreamWorkspace.InformationSubtextPanel.State.Running.
            text = BundleUtil.i18n("EventStreamWorkspace.InformationSubtextPanel.State.%s".formatted(i18nKey));
        }

        final Icon icon;
        final String text;

        public Icon icon() {
            return icon;
        }

        public String text() {
            return text;
        }

        private static Color getIconColor(String iconName) {
            // Only the error and pending-save icons are left untinted; every other named icon is
            // drawn in Base800.
            return iconName.equals("error_16") || iconName.equals("pending-save")
                ? null // automatic color
                : IgnitionLookAndFeel.Colors.Base800;
        }
    }

    // Additional states to modify the behavior of the `message` or `state` display
    public enum Flag {
        /**
         * UNSAVED_CHANGES and NO_HANDLERS are not checked anywhere in the code shown here.
         */
        UNSAVED_CHANGES, NO_HANDLERS,
        POST_SAVE // suppresses publishing of diagnostics data while set
    }

    // ---- Factory methods ----

    public static SubtextStateInfo create(State state, Set<Flag> flags) {
        // The message component is null for states created without one.
        return new SubtextStateInfo(state, null, flags);
    }

    public static SubtextStateInfo create(State state, String message, Set<Flag> flags) {
        return new SubtextStateInfo(state, message, flags);
    }
}
