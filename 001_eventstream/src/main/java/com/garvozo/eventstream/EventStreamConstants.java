/*
 * String and numeric constants shared by the event stream code: stage names, metric names
 * assembled from a base name plus a dotted suffix, and type ids for sources, handlers and
 * encoders. Every nested holder has a private constructor and exists only for its static fields.
 */
package com.garvozo.eventstream;

public final class EventStreamConstants {

    public static final String IGNITION_NAMESPACE = "ignition";
    public static final int ERROR_COUNT_MAX = 10;

    /**
     * Stage names as stored in EventResult.stage. HANDLER_PREFIX is matched as a prefix by
     * EventResult.fromHandler, not as a whole name.
     */
    public static final class Stages {

        public static final String SOURCE = "source";
        public static final String FILTER = "filter";
        public static final String ENCODER = "encoder";
        public static final String TRANSFORM = "transform";
        public static final String BATCH = "batch";
        public static final String ON_ERROR = "onError";
        public static final String HANDLER_PREFIX = "handler";

        private Stages() {
        }
    }

    /**
     * Base metric names. The MetricType suffixes are appended to these to form the full names in
     * Metrics.
     */
    public static final class Metric {
        public static final String RECEIVED = "received";
        public static final String PROCESS_TIME = "processTimeNs";
        public static final String ERROR_COUNT = "errors";
        public static final String FORWARDED = "forwarded";
        public static final String QUEUE = "queue";

        private Metric() {}
    }

    /**
     * Each suffix starts with a dot, so plain concatenation gives dotted names, for example
     * "queue" + ".maxSize" = "queue.maxSize".
     */
    public static final class MetricType {
        public static final String COUNT = ".count";
        public static final String EVENT_COUNT = ".eventCount";
        public static final String MAX = ".max";
        public static final String MAX_SIZE = ".maxSize";
        public static final String MEAN = ".mean";
        public static final String MEAN_1_MIN = ".1min";
        public static final String MEAN_15_MIN = ".15min";
        public static final String MOST_RECENT = ".mostRecent";

        private MetricType() {}
    }

    /**
     * Composed names, for example RECEIVED_MEAN_1_MIN = "received" + ".1min" = "received.1min".
     * ERROR_COUNT takes no suffix and stays "errors".
     */
    public static final class Metrics {
        public static final String FORWARDED_COUNT = Metric.FORWARDED + MetricType.COUNT;
        public static final String RECEIVED_MEAN_1_MIN = Metric.RECEIVED + MetricType.MEAN_1_MIN;
        public static final String RECEIVED_MEAN_15_MIN = Metric.RECEIVED + MetricType.MEAN_15_MIN;
        public static final String RECEIVED_MEAN = Metric.RECEIVED + MetricType.MEAN;
        public static final String RECEIVED_COUNT = Metric.RECEIVED + MetricType.COUNT;
        public static final String PROCESS_TIME_MEAN = Metric.PROCESS_TIME + MetricType.MEAN;
        public static final String PROCESS_TIME_MAX = Metric.PROCESS_TIME + MetricType.MAX;
        public static final String PROCESS_TIME_MOST_RECENT = Metric.PROCESS_TIME + MetricType.MOST_RECENT;
        public static final String ERROR_COUNT = Metric.ERROR_COUNT;
        public static final String QUEUE_EVENT_COUNT = Metric.QUEUE + MetricType.EVENT_COUNT;
        public static final String QUEUE_MAX_SIZE = Metric.QUEUE + MetricType.MAX_SIZE;

        private Metrics() {
        }
    }

    /**
     * The ids repeat the IGNITION_NAMESPACE value as literal text rather than referencing it, so
     * changing that constant does not change these strings.
     */
    public static final class SourceType {

        public static final String FILE = "ignition.file";
        public static final String GATEWAY_EVENT = "ignition.gatewayEvent";
        public static final String LAST_EVENT = "ignition.lastEvent";
        public static final String SUPPLIED = "ignition.supplied";
        public static final String TAG_EVENT = "ignition.tagEvent";

        private SourceType() {}
    }

    public static final class HandlerType {

        /**
         * This id is the same string as SourceType.GATEWAY_EVENT, so type ids are unique only
         * within their own holder class.
         */
        public static final String GATEWAY_EVENT = "ignition.gatewayEvent";
        public static final String GATEWAY_MESSAGE = "ignition.gatewayMessage";
        public static final String HTTP = "ignition.http";
        public static final String LOGGER = "ignition.logger";
        public static final String SCRIPT = "ignition.script";
        public static final String TAG = "ignition.tag";

        private HandlerType() {}
    }

    /**
     * Encoder type ids, written in the same "ignition." prefixed form as the source and handler
     * ids.
     */
    public static final class EncoderType {

        public static final String BYTE_ARRAY = "ignition.byteArray";
        public static final String JSON_OBJECT = "ignition.jsonObject";
        public static final String PY_DICTIONARY = "ignition.pyDictionary";
        public static final String SPARKPLUG_B = "ignition.sparkplugB";
        public static final String STRING = "ignition.string";

        private EncoderType() {}
    }

    private EventStreamConstants() {}
}
