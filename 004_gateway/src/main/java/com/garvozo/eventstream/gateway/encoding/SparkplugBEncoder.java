/*
 * Parses Sparkplug B protobuf payloads from byte arrays, ByteBuffers or ByteStrings into
 * SparkplugBProto.Payload objects. The stateless singleton is what the factory always returns,
 * whatever the config.
 */
package com.garvozo.eventstream.gateway.encoding;

import org.eclipse.tahu.protobuf.SparkplugBProto;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.garvozo.eventstream.encoder.EncoderException;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.gson.JsonObject;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

/**
 * Parses raw Sparkplug B bytes so that downstream handlers can inspect the payload.
 */
public class SparkplugBEncoder implements EventStreamEncoder {

    public static final SparkplugBEncoder INSTANCE = new SparkplugBEncoder();

    public static final EncoderFactory FACTORY = new Factory();

    /**
     * Builds a config carrying only this encoder's id, with no JSON settings.
     */
    public Config config() {
        return new Config("ignition.sparkplugB", null);
    }

    /**
     * Private, so the shared INSTANCE is the only encoder, and it holds no state.
     */
    private SparkplugBEncoder() {

    }

    @Override
    public Object encode(Object data) throws EncoderException {
        try {
            if (data instanceof byte[] bytes) {
                return SparkplugBProto.Payload.parseFrom(bytes);
            }
            if (data instanceof ByteBuffer buffer) {
                return SparkplugBProto.Payload.parseFrom(buffer);
            }
            if (data instanceof ByteString byteString) {
                return SparkplugBProto.Payload.parseFrom(byteString);
            }
        } catch (InvalidProtocolBufferException e) {
            // A malformed payload becomes an EncoderException naming the input's simple class and
            // the protobuf parser's message.
            String dataclass = data.getClass().getSimpleName();
            throw new EncoderException("Error when encoding %s to SparkplugB due to %s".formatted(dataclass, e.getMessage()));
        }

        // Reached for any other input type, including null and input already parsed into a
        // Payload.
        throw EncoderException.notSupported(data, SparkplugBEncoder.class);
    }

    private static final class Factory implements EncoderFactory {

        private static final Descriptor DESCRIPTOR = new Descriptor(
            "ignition.sparkplugB",
            "SparkplugB",
            new JsonObject()
        );

        @Override
        public Descriptor getDescriptor() {
            return DESCRIPTOR;
        }

        @Override
        public EventStreamEncoder create(@Nullable JsonObject config) {
            return INSTANCE;
        }

        @Override
        public Class<?> getType() {
            // Registers this factory under SparkplugBProto.class in the registry's type map.
            return SparkplugBProto.class;
        }
    }
}
