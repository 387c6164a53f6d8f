/*
 * Gson adapter that maps StageState to a JSON object tagged by a state string, and back again.
 * serialize writes GOOD, DISABLED or FAULTED, adding message and stackTrace only in the faulted
 * case. deserialize switches on the same strings to return the shared GOOD and DISABLED constants
 * or to build a new Faulted from the two extra fields.
 */
package com.garvozo.eventstream.rpc;

import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class StageStateSerializer implements JsonSerializer<StageState>, JsonDeserializer<StageState> {

	@Override
	public StageState deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
		// A missing state key makes get return null and this line throw, instead of the
		// JsonParseException used for unknown values.
		var state = jsonElement.getAsJsonObject().get("state").getAsString();
		return switch (state) {
			case "GOOD" -> StageState.GOOD;
			case "DISABLED" -> StageState.DISABLED;
			case "FAULTED" -> new StageState.Faulted(
					jsonElement.getAsJsonObject().get("message").getAsString(),
					jsonElement.getAsJsonObject().get("stackTrace").getAsString());
			// Any other string, such as a lowercase good, is rejected with JsonParseException.
			default -> throw new JsonParseException("Unknown state: " + state);
		};
	}

	@Override
	public JsonElement serialize(StageState stageState, Type type, JsonSerializationContext context) {
		var stateJson = new JsonObject();
		// Faulted is checked first because it carries the extra fields. A StageState that matches
		// none of the three branches yields an object with no state key, which deserialize would
		// then reject.
		if (stageState instanceof StageState.Faulted faulted) {
			stateJson.addProperty("state", "FAULTED");
			stateJson.addProperty("message", faulted.message());
			stateJson.addProperty("stackTrace", faulted.stackTrace());
		} else if (stageState instanceof StageState.Good) {
			stateJson.addProperty("state", "GOOD");
		} else if (stageState instanceof StageState.Disabled) {
			stateJson.addProperty("state", "DISABLED");
		}
		return stateJson;
	}
}
