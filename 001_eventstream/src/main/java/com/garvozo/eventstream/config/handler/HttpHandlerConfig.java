/*
 * Converts HTTP handler settings between this record and a JsonObject: request method, cookie
 * flag, timeouts in milliseconds, URL and body expressions and a list of headers. fromJson and
 * toJson use the same key constants, and the header helpers share Header's key and value names, so
 * the two directions stay in step.
 */
package com.garvozo.eventstream.config.handler;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public record HttpHandlerConfig(
        Type type,
        boolean cookiesEnabled,
        int connectTimeoutMs,
        int socketTimeoutMs,
        ExpressionValue url,
        List<Header> headers,
        ExpressionValue body
) {
    private static final String TYPE_KEY = "type";
    private static final String COOKIES_ENABLED_KEY = "cookiesEnabled";
    /**
     * The JSON keys connectionTimeout and socketTimeout hold connectTimeoutMs and socketTimeoutMs;
     * no unit appears in the key.
     */
    private static final String CONNECTION_TIMEOUT_KEY = "connectionTimeout";
    private static final String SOCKET_TIMEOUT_KEY = "socketTimeout";
    private static final String URL_KEY = "url";
    private static final String HEADERS_KEY = "headers";
    private static final String BODY_KEY = "body";

    /**
     * Absent keys become POST, cookies enabled, a 30_000 ms (30 s) connect timeout and a socket
     * timeout of 0, which is none. A type that is not exactly PUT or POST makes Type.valueOf throw
     * IllegalArgumentException.
     */
    public static HttpHandlerConfig fromJson(@Nullable JsonObject config) {
        return new HttpHandlerConfig(
                Type.valueOf(JsonUtilities.readString(config, TYPE_KEY, Type.POST.name())),
                JsonUtilities.readBoolean(config, COOKIES_ENABLED_KEY, true),
                JsonUtilities.readInteger(config, CONNECTION_TIMEOUT_KEY, 30_000),
                JsonUtilities.readInteger(config, SOCKET_TIMEOUT_KEY, 0),
                ExpressionValue.fromJson(config, URL_KEY),
                headersFromJson(JsonUtilities.readArray(config, HEADERS_KEY).orElse(new JsonArray())),
                ExpressionValue.fromJson(config, BODY_KEY)
        );
    }

    public enum Type {
        PUT, POST
    }

    /**
     * KEY_KEY and VALUE_KEY are private to Header but readable from the enclosing record, where
     * toJson and headersFromJson both use them.
     */
    public record Header(String key, ExpressionValue value) {
        private static final String KEY_KEY = "key";
        private static final String VALUE_KEY = "value";
    }

    /**
     * Builds the headers array first, one object per header in list order, then writes the scalar
     * fields, URL, headers and body.
     */
    public JsonObject toJson() {
        final var json = new JsonObject();
        final var headers = new JsonArray();
        this.headers()
                .forEach(
                        header -> {
                            final var headerJson = new JsonObject();
                            headerJson.addProperty(Header.KEY_KEY, header.key);
                            headerJson.add(Header.VALUE_KEY, header.value.toJson());
                            headers.add(headerJson);
                        }
                );
        // The method is written as its enum name, the exact form Type.valueOf in fromJson accepts.
        json.addProperty(TYPE_KEY, this.type.name());
        json.addProperty(COOKIES_ENABLED_KEY, this.cookiesEnabled);
        json.addProperty(CONNECTION_TIMEOUT_KEY, this.connectTimeoutMs);
        json.addProperty(SOCKET_TIMEOUT_KEY, this.socketTimeoutMs);
        json.add(URL_KEY, this.url.toJson());
        json.add(HEADERS_KEY, headers);
        json.add(BODY_KEY, this.body.toJson());
        return json;
    }

    /**
     * Turns each array element into a Header with its key, empty if missing, and its value
     * expression; an empty array gives an empty list.
     */
    private static List<Header> headersFromJson(JsonArray jsonArray) {
        final var headers = new ArrayList<Header>();
        jsonArray.forEach(
                element -> {
                    headers.add(
                            new HttpHandlerConfig.Header(
                                    JsonUtilities.readString(element, Header.KEY_KEY, ""),
                                    ExpressionValue.fromJson(element, Header.VALUE_KEY)
                            )
                    );
                }
        );
        return headers;
    }

}
