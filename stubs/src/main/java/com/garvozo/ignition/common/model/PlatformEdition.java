// Stand-in for the host platform's PlatformEdition. The host stand-in runs the standard edition.
package com.garvozo.ignition.common.model;

public enum PlatformEdition {
    STANDARD("%s is not available in this edition."),
    EDGE("%s is not available on Edge.");

    private final String warningMessageTemplate;

    PlatformEdition(String warningMessageTemplate) {
        this.warningMessageTemplate = warningMessageTemplate;
    }

    public static PlatformEdition get() {
        return STANDARD;
    }

    public static boolean isEdge() {
        return get() == EDGE;
    }

    public String getWarningMessageTemplate() {
        return warningMessageTemplate;
    }
}
