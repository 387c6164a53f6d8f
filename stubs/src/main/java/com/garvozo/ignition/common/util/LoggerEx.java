// Stand-in for the host platform's LoggerEx: an SLF4J logger with printf-style variants. In the
// "f" variants a trailing Throwable argument is logged as the error. A logger built with an MDC
// context puts those entries in the MDC while it logs.
package com.garvozo.ignition.common.util;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class LoggerEx {

    private final Logger logger;
    private final Map<String, String> mdcContext;

    private LoggerEx(String name, Map<String, String> mdcContext) {
        this.logger = withMdc(LoggerFactory.getLogger(name), mdcContext);
        this.mdcContext = mdcContext;
    }

    /**
     * Each call on the returned logger runs with the entries in the MDC, and the MDC is put back
     * afterwards.
     */
    private static Logger withMdc(Logger logger, Map<String, String> context) {
        if (context.isEmpty()) {
            return logger;
        }
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, args) -> {
            var previous = MDC.getCopyOfContextMap();
            context.forEach(MDC::put);
            try {
                return method.invoke(logger, args);
            } finally {
                if (previous == null) {
                    MDC.clear();
                } else {
                    MDC.setContextMap(previous);
                }
            }
        });
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> mdcContext = new LinkedHashMap<>();

        /**
         * Takes keys and values in turn.
         */
        public Builder mdcContext(String... keysAndValues) {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                mdcContext.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return this;
        }

        public LoggerEx build(Class<?> type) {
            return build(type.getName());
        }

        public LoggerEx build(String name) {
            return new LoggerEx(name, Map.copyOf(mdcContext));
        }
    }

    public LoggerEx createSubLogger(String name) {
        return new LoggerEx(logger.getName() + "." + name, mdcContext);
    }

    private static Throwable error(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable t ? t : null;
    }

    public void trace(String message) { logger.trace(message); }
    public void tracef(String format, Object... args) {
        if (logger.isTraceEnabled()) logger.trace(String.format(format, args), error(args));
    }

    public void debug(String message) { logger.debug(message); }
    public void debug(String message, Throwable t) { logger.debug(message, t); }
    public void debugf(String format, Object... args) {
        if (logger.isDebugEnabled()) logger.debug(String.format(format, args), error(args));
    }

    public void info(String message) { logger.info(message); }
    public void info(String message, Throwable t) { logger.info(message, t); }

    public void warn(String message) { logger.warn(message); }
    public void warn(String message, Throwable t) { logger.warn(message, t); }
    public void warnf(String format, Object... args) {
        logger.warn(String.format(format, args), error(args));
    }

    public void error(String message) { logger.error(message); }
    public void error(String message, Throwable t) { logger.error(message, t); }
}
