// Stand-in for the host platform's StringUtils.
package com.garvozo.metro.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
