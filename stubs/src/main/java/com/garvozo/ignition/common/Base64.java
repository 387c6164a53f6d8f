// Stand-in for the host platform's Base64 utility: decodes Base64 text (line breaks allowed) into
// bytes; text that is not Base64 throws IllegalArgumentException.
package com.garvozo.ignition.common;

public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text.replaceAll("[\\r\\n]", ""));
    }
}
