/*
 * Checks how event payloads are built, copied and wrapped, and how event results record their
 * status, message and the stage that produced them.
 */
package com.garvozo.eventstream;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventPayloadTest {

    @Test
    void payloadCarriesMetadata() {
        // Two withMetadata calls merge into one map: a key set twice keeps the later value, so
        // tagPath ends as "[default]Line/Other" while isInitial from the first call survives, and
        // a nested builder becomes a nested map.
        var payload = EventPayload.builder(12)
            .withMetadata(m -> m.add("tagPath", "[default]Line/Speed").add("isInitial", true))
            .withMetadata(m -> m.add("tagPath", "[default]Line/Other").add("nested", n -> n.add("count", 2)))
            .build();

        assertEquals(12, payload.getData());
        assertEquals(Map.of("tagPath", "[default]Line/Other", "isInitial", true, "nested", Map.of("count", 2)), payload.getMetadata());
        // The metadata map handed out is read-only.
        assertThrows(UnsupportedOperationException.class, () -> payload.getMetadata().put("x", 1));

        // replacePayload swaps only the data, and the new payload shares the very same metadata
        // map instance.
        var replaced = payload.replacePayload("text");
        assertEquals("text", replaced.getData());
        assertSame(payload.getMetadata(), replaced.getMetadata());
        // from returns a payload unchanged and turns null into a payload with empty metadata.
        assertSame(payload, EventPayload.from(payload));
        assertTrue(EventPayload.from(null).getMetadata().isEmpty());
        assertThrows(NullPointerException.class, () -> EventPayload.builder(null).build());
    }

    @Test
    void resultsKnowTheirStage() {
        // The result takes the exception's message, and the stage name "handler-1" counts as a
        // handler while the filter stage does not.
        var error = EventResult.error("handler-1", new IllegalStateException("down"));
        assertEquals(EventResult.Status.ERROR, error.status());
        assertEquals("down", error.errorMessage());
        assertTrue(error.fromHandler());
        assertFalse(EventResult.dropped(EventStreamConstants.Stages.FILTER).fromHandler());

        // An abort with a null cause has no message.
        var aborted = EventResult.aborted("source", null);
        assertNull(aborted.errorMessage());
        assertEquals(List.of(error, aborted), new EventResultList(List.of(error, aborted)).results());
    }
}
