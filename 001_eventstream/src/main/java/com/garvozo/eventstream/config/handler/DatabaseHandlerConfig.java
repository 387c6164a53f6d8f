/*
 * Converts a database handler's settings between this record and a JsonObject. fromJson reads each
 * key through JsonUtilities with a default, and toJson writes the same keys back, so both
 * directions rely on one set of key constants. The column mappings and where clauses share the
 * Column record, stored as arrays of objects with name, type and value entries.
 */
package com.garvozo.eventstream.config.handler;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public record DatabaseHandlerConfig(
        Mode mode,
        boolean bypassStoreForward,
        String datasourceName,
        String tableName,
        boolean autoCreateTable,
        boolean timestampColumnEnabled,
        String timestampColumnName,
        List<Column> columnMappings,
        List<Column> whereClauses
) {

    /**
     * Key names shared by fromJson and toJson; renaming one changes the stored JSON format and
     * leaves older stored settings unread under the new name.
     */
    private static final String MODE_KEY = "mode";
    private static final String BYPASS_STORE_FORWARD = "bypassStoreForward";
    private static final String DATASOURCE_NAME = "datasourceName";
    private static final String TABLE_NAME = "tableName";
    private static final String AUTO_CREATE_TABLE = "autoCreateTable";
    private static final String TIMESTAMP_COLUMN_ENABLED = "timestampColumnEnabled";
    private static final String TIMESTAMP_COLUMN_NAME = "timestampColumnName";
    private static final String COLUMN_MAPPINGS = "columnMappings";
    private static final String WHERE_CLAUSES = "whereClauses";

    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_VALUE = "value";

    public enum Mode {INSERT, UPDATE}

    public record Column(String name, String type, ExpressionValue value) {

        /**
         * Builds one Column per array element, keeping array order; a missing name or type becomes
         * an empty string, and an empty array gives an empty list.
         */
        public static List<Column> fromJson(JsonArray columnConfigs) {
            final var columns = new ArrayList<Column>();
            columnConfigs.forEach(
                    config -> columns.add(new Column(
                            JsonUtilities.readString(config, COLUMN_NAME, ""),
                            JsonUtilities.readString(config, COLUMN_TYPE, ""),
                            ExpressionValue.fromJson(config, COLUMN_VALUE)
                    )));
            return columns;
        }

        public JsonObject toJson() {
            final var config = new JsonObject();
            config.addProperty(COLUMN_NAME, name);
            config.addProperty(COLUMN_TYPE, type);
            config.add(COLUMN_VALUE, value.toJson());
            return config;
        }
    }

    /**
     * Writes mode as its enum name, so the text matches what Mode.valueOf in fromJson expects.
     */
    public JsonObject toJson() {
        final var config = new JsonObject();
        config.addProperty(MODE_KEY, mode.name());
        config.addProperty(BYPASS_STORE_FORWARD, bypassStoreForward);
        config.addProperty(DATASOURCE_NAME, datasourceName);
        config.addProperty(TABLE_NAME, tableName);
        config.addProperty(AUTO_CREATE_TABLE, autoCreateTable);
        config.addProperty(TIMESTAMP_COLUMN_ENABLED, timestampColumnEnabled);
        config.addProperty(TIMESTAMP_COLUMN_NAME, timestampColumnName);
        config.add(COLUMN_MAPPINGS, columnsToJson(columnMappings));
        config.add(WHERE_CLAUSES, columnsToJson(whereClauses));
        return config;
    }

    /**
     * Serializes each column in list order; an empty list gives an empty array.
     */
    private JsonArray columnsToJson(List<Column> columns) {
        final var json = new JsonArray();
        columns.forEach(column -> json.add(column.toJson()));
        return json;
    }

    /**
     * Defaults are INSERT mode, store and forward not bypassed, empty datasource, table and
     * timestamp column names, table creation on and the timestamp column off. A mode that is not
     * exactly INSERT or UPDATE makes Mode.valueOf throw IllegalArgumentException. Missing column
     * arrays fall back to an empty JsonArray, giving empty lists.
     */
    public static DatabaseHandlerConfig fromJson(@Nullable JsonObject config) {
        return new DatabaseHandlerConfig(
                Mode.valueOf(JsonUtilities.readString(config, MODE_KEY, Mode.INSERT.name())),
                JsonUtilities.readBoolean(config, BYPASS_STORE_FORWARD, false),
                JsonUtilities.readString(config, DATASOURCE_NAME, ""),
                JsonUtilities.readString(config, TABLE_NAME, ""),
                JsonUtilities.readBoolean(config, AUTO_CREATE_TABLE, true),
                JsonUtilities.readBoolean(config, TIMESTAMP_COLUMN_ENABLED, false),
                JsonUtilities.readString(config, TIMESTAMP_COLUMN_NAME, ""),
                Column.fromJson(JsonUtilities.readArray(config, COLUMN_MAPPINGS).orElse(new JsonArray())),
                Column.fromJson(JsonUtilities.readArray(config, WHERE_CLAUSES).orElse(new JsonArray()))
        );
    }

}
