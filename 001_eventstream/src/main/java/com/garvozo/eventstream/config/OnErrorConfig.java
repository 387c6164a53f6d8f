/*
 * Holds the onError script body; compileCode prefixes the def header line and a platform line
 * separator, and DISABLED carries an empty body.
 */
package com.garvozo.eventstream.config;

public record OnErrorConfig(boolean enabled,
                            String userCode) {

    public static final OnErrorConfig DISABLED = new OnErrorConfig(false, "");

    public static String METHOD = "def onError(event, state):";

    public String compileCode() {
        return "%s%n%s".formatted(METHOD, userCode);
    }

}
