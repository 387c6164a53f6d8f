/*
 * Contract for turning a value into another object, failing with EncoderException, plus records
 * that describe an encoder and select one by type.
 */
package com.garvozo.eventstream.encoder;

import com.garvozo.ignition.common.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

public interface EventStreamEncoder {
	Object encode(Object value) throws EncoderException;

	record Descriptor(String type, String label, JsonObject properties) { }

	record Config(
		String type,
		@Nullable JsonObject properties
	) {
		@Nullable
		public JsonObject properties() {
			return properties;
		}
	}
}
