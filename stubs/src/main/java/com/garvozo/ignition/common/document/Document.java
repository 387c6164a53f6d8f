// Stand-in for the host platform's Document: a JSON value held as one tag value.
package com.garvozo.ignition.common.document;

import com.google.gson.JsonElement;

public final class Document {

    private final JsonElement element;

    public Document(JsonElement element) {
        this.element = element.deepCopy();
    }

    public JsonElement toJsonElement() {
        return element.deepCopy();
    }
}
