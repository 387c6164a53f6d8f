/*
 * Converts gateway event handler settings between this record and a JsonObject: project, path and
 * payload are expressions, plus an acknowledge flag and a remote server id.
 */
package com.garvozo.eventstream.config.handler;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nullable;

public record GatewayEventHandlerConfig(
        ExpressionValue project,
        ExpressionValue path,
        ExpressionValue payload,
        boolean acknowledge,
        String remoteServerId
) {

    // keys
    private static final String PROJECT_KEY = "project";
    private static final String PATH_KEY = "path";
    private static final String PAYLOAD_KEY = "payload";
    private static final String ACKNOWLEDGE_KEY = "acknowledge";
    /**
     * The remote server id is stored under the key remoteServer, not remoteServerId, in both
     * directions.
     */
    private static final String REMOTE_SERVER_KEY = "remoteServer";

    /**
     * acknowledge falls back to false and the remote server to an empty string; the three
     * expressions are read by ExpressionValue.fromJson.
     */
    public static GatewayEventHandlerConfig fromJson(@Nullable JsonObject json) {
        return new GatewayEventHandlerConfig(
                ExpressionValue.fromJson(json, PROJECT_KEY),
                ExpressionValue.fromJson(json, PATH_KEY),
                ExpressionValue.fromJson(json, PAYLOAD_KEY),
                JsonUtilities.readBoolean(json, ACKNOWLEDGE_KEY, false),
                JsonUtilities.readString(json, REMOTE_SERVER_KEY, "")
        );
    }

    public JsonObject toJson() {
        final var config = new JsonObject();
        config.add(PROJECT_KEY, project.toJson());
        config.add(PATH_KEY, path.toJson());
        config.add(PAYLOAD_KEY, payload.toJson());
        config.addProperty(ACKNOWLEDGE_KEY, acknowledge);
        config.addProperty(REMOTE_SERVER_KEY, remoteServerId);
        return config;
    }

}
