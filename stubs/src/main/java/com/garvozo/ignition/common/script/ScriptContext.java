// Stand-in for the host platform's ScriptContext: what the current thread's scripts run on behalf
// of (the tag reference location), pushed for a block and restored when the block closes.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;

import java.util.function.Consumer;

public final class ScriptContext {

    private static final ThreadLocal<ScriptContext> CURRENT = new ThreadLocal<>();

    private final TagReferenceLocation tagReferenceLocation;

    private ScriptContext(TagReferenceLocation tagReferenceLocation) {
        this.tagReferenceLocation = tagReferenceLocation;
    }

    /**
     * Makes a new context current on this thread until the returned handle is closed.
     */
    public static ContextCloseable push(Consumer<Builder> configure) {
        var builder = new Builder();
        configure.accept(builder);
        ScriptContext previous = CURRENT.get();
        CURRENT.set(new ScriptContext(builder.tagReferenceLocation));
        return () -> {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    public interface ContextCloseable extends AutoCloseable {
        @Override
        void close();
    }

    public static final class Builder {
        private TagReferenceLocation tagReferenceLocation;

        private Builder() {
        }

        public Builder tagReferenceLocation(TagReferenceLocation location) {
            this.tagReferenceLocation = location;
            return this;
        }
    }
}
