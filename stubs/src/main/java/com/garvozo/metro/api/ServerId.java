// Stand-in for the host platform's ServerId: the name of a gateway in the gateway network.
package com.garvozo.metro.api;

public record ServerId(String name) {

    /**
     * A null or blank text names no server and gives null.
     */
    public static ServerId fromString(String text) {
        return text == null || text.isBlank() ? null : new ServerId(text.trim());
    }

    @Override
    public String toString() {
        return name;
    }
}
