/*
 * Holds the filter script body; compileCode puts the onFilter header line above it, joined by the
 * platform line separator.
 */
package com.garvozo.eventstream.config;

public record FilterConfig(boolean enabled, String userCode) {

    public static final FilterConfig DISABLED = new FilterConfig(false, "\treturn True");
    public static String METHOD = "def onFilter(event, state):";

    public String compileCode() {
        return "%s%n%s".formatted(METHOD, userCode);
    }

}
