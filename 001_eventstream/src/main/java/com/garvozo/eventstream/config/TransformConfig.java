/*
 * Holds the transform script body; compileCode prefixes the onTransform header and a line
 * separator, and the disabled body returns event.data.
 */
package com.garvozo.eventstream.config;

public record TransformConfig(boolean enabled, String userCode) {

    public static final TransformConfig DISABLED = new TransformConfig(false, "\treturn event.data");
    public static String METHOD = "def onTransform(event, state):";

    public String compileCode() {
        return "%s%n%s".formatted(METHOD, userCode);
    }

}
