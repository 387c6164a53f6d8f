/*
 * Holds a list of path strings, a set of ChangeType values and a skipInitialValues flag, and maps
 * them to and from JSON. toJson writes both collections as string arrays through the shared
 * toJsonArray helper. fromJson reads them back through getPaths and getChangeTypes, with each
 * ChangeType stored by its constant name.
 */
package com.garvozo.eventstream.config.source;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

public record TagEventSourceConfig (
    List<String> paths,
    EnumSet<ChangeType> changeTypes,
    boolean skipInitialValues
) {

    public enum ChangeType { VALUE, QUALITY, TIMESTAMP }

    public JsonObject toJson() {
        var json = new JsonObject();

        json.add("paths", toJsonArray(paths, Function.identity()));
        json.add("changeTypes", toJsonArray(changeTypes, Enum::name));
        json.addProperty("skipInitialValues", skipInitialValues);

        return json;
    }

    public static TagEventSourceConfig fromJson(@Nullable JsonObject config) {
        // A null or empty object yields no paths, all three change types and skipInitialValues
        // false; any non-empty object must carry both the paths and changeTypes arrays, because
        // getAsJsonArray returns null for a missing key and the readers loop over it.
        if (config == null || config.isEmpty()) {
            return new TagEventSourceConfig(List.of(), EnumSet.of(ChangeType.VALUE, ChangeType.QUALITY, ChangeType.TIMESTAMP), false);
        }

        return new TagEventSourceConfig(
            getPaths(config.getAsJsonArray("paths")),
            getChangeTypes(config.getAsJsonArray("changeTypes")),
            JsonUtilities.readBoolean(config, "skipInitialValues", false)
        );
    }


    /**
     * Maps each item to a string and drops any null result. Paths use identity and change types
     * use Enum::name, so the set {QUALITY, VALUE} becomes ["VALUE","QUALITY"] in EnumSet
     * declaration order.
     */
    private static <T> JsonArray toJsonArray(Collection<T> list, Function<T, String> mapper) {
        var array = new JsonArray();
        for (var item : list) {
            var mappedItem = mapper.apply(item);
            if (mappedItem != null)
                array.add(mappedItem);
        }
        return array;
    }

    private static List<String> getPaths(JsonArray array) {
        var list = new ArrayList<String>();
        for (JsonElement element : array) {
            list.add(element.getAsString());
        }

        // Wrapped as unmodifiable so the list held by the record can't be changed through the
        // returned reference.
        return Collections.unmodifiableList(list);
    }

    private static EnumSet<ChangeType> getChangeTypes(JsonArray array) {
        var set = EnumSet.noneOf(ChangeType.class);
        for (JsonElement element : array) {
            // valueOf needs the exact constant name, so an unknown entry throws
            // IllegalArgumentException instead of being skipped.
            set.add(ChangeType.valueOf(element.getAsString()));
        }

        return set;
    }
}
