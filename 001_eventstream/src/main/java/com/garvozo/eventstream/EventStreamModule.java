/*
 * Module-wide identifiers: the module id, which EventStreamResource uses for its resource type, a
 * base script path, and a tag event source type name.
 */
package com.garvozo.eventstream;

public final class EventStreamModule {

    public static final String MODULE_ID = "com.garvozo.eventstream";

    public static final String BASE_SCRIPT_PATH = "system.eventstream";

    public static final String TAG_EVENT_SOURCE_TYPE = "TagEventSource";

    private EventStreamModule() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
