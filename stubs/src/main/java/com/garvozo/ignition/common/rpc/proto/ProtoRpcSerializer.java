// Stand-in for the host platform's ProtoRpcSerializer: carries RPC arguments, results and push
// payloads across as JSON made by a Gson that holds the registered adapters.
package com.garvozo.ignition.common.rpc.proto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.function.Function;

public final class ProtoRpcSerializer {

    public static final ProtoRpcSerializer DEFAULT_INSTANCE = newBuilder().build();

    private final Gson gson;

    private ProtoRpcSerializer(Gson gson) {
        this.gson = gson;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String toJson(Object value, Type type) {
        return gson.toJson(value, type);
    }

    public Object fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /**
     * A push payload travels as {"class": its class name, "value": its JSON}.
     */
    public Function<Object, String> asPushNotificationSerializer() {
        return payload -> {
            var json = new JsonObject();
            json.addProperty("class", payload.getClass().getName());
            json.add("value", gson.toJsonTree(payload));
            return gson.toJson(json);
        };
    }

    public Function<String, Object> asPushNotificationDeserializer() {
        return text -> {
            var json = JsonParser.parseString(text).getAsJsonObject();
            try {
                return gson.fromJson(json.get("value"), Class.forName(json.get("class").getAsString()));
            } catch (ClassNotFoundException ex) {
                throw new IllegalArgumentException(ex);
            }
        };
    }

    public static final class Builder {
        private final GsonBuilder gsonBuilder = new GsonBuilder().serializeNulls();

        public Builder addGsonAdapter(Class<?> type, Object adapter) {
            gsonBuilder.registerTypeAdapter(type, adapter);
            return this;
        }

        public ProtoRpcSerializer build() {
            return new ProtoRpcSerializer(gsonBuilder.create());
        }
    }
}
