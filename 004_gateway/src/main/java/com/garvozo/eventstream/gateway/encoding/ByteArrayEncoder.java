/*
 * Converts many input kinds into a byte array. Byte containers are returned or copied, text is
 * encoded with a configured charset or decoded from Base64, and numbers are written big-endian.
 * UUIDs and JSON objects are rendered as text and then encoded, and protobuf messages and Python
 * arrays are serialized. The charset name comes from config through the Factory and defaults to
 * UTF-8, while the value BASE_64 switches string input to Base64 decoding. Unsupported input
 * raises an EncoderException.
 */
package com.garvozo.eventstream.gateway.encoding;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.garvozo.eventstream.encoder.EncoderException;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Nullable;
import org.python.core.PyArray;
import org.python.core.PyString;

public class ByteArrayEncoder implements EventStreamEncoder {

    public static final EncoderFactory FACTORY = new Factory();
    /**
     * Special encoding value that makes string input be read as Base64 text instead of being
     * encoded with a charset.
     */
    public static final String BASE_64_ENCODING = "BASE_64";

    /**
     * Unlike createConfig, this adds the key without a null check and returns bare JSON rather
     * than a Config.
     */
    public static JsonObject config(String encoding) {
        JsonObject json = new JsonObject();
        json.addProperty(ENCODING_KEY, encoding);
        return json;
    }

    private static final Gson GSON = new GsonBuilder().create();

    private static final String ENCODING_KEY = "encoding";

    /**
     * Null leaves the key out, so the factory passes null and the encoder falls back to UTF-8.
     */
    public static EventStreamEncoder.Config createConfig(@Nullable String encoding) {
        JsonObject json = new JsonObject();
        if (encoding != null) {
            json.addProperty(ENCODING_KEY, encoding);
        }
        return new Config("ignition.byteArray", json);
    }

    private final String encoding;

    public ByteArrayEncoder(@Nullable String encoding) {
        this.encoding = (encoding != null) ? encoding : StandardCharsets.UTF_8.name();
    }

    @Override
    public Object encode(Object data) throws EncoderException {
        if (data instanceof byte[] bytes) {
            // The caller's array is returned itself, not copied.
            return bytes;
        }
        if (data instanceof Byte[] bytes) {
            // Boxed bytes are unboxed into a new primitive array.
            return ArrayUtils.toPrimitive(bytes);
        }
        if (data instanceof ByteBuffer buffer) {
            // Copies from the buffer's position to its limit. Reading through a duplicate leaves
            // the caller's position unchanged, so the same buffer can be encoded again.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            return bytes;
        }
        if (data instanceof ByteString byteString) {
            return byteString.toByteArray();
        }
        if (data instanceof String string) {
            return stringToBytes(string);
        }
        if (data instanceof PyString pyString) {
            // Jython strings are unwrapped and follow the same charset or Base64 rule as Java
            // strings.
            return stringToBytes(pyString.asString());
        }
        if (data instanceof Number number) {
            return numberToBytes(number);
        }
        if (data instanceof UUID uuid) {
            return uuidToBytes(uuid);
        }
        if (data instanceof JsonObject json) {
            return jsonObjectToBytes(json);
        }
        if (data instanceof MessageLite messageLite) {
            return messageLite.toByteArray();
        }
        if (data instanceof PyArray pyArray) {
            return pyArrayToBytes(pyArray);
        }

        // Null also ends here, since no instanceof test matches it.
        throw EncoderException.notSupported(data, Byte[].class);
    }

    /**
     * Only Double, Float, Integer, Long and Short are handled; Byte, BigInteger, BigDecimal and
     * other Number types are rejected.
     */
    private byte[] numberToBytes(Number number) throws EncoderException {
        if (number instanceof Double aDouble) {
            return doubleToBytes(aDouble);
        }
        if (number instanceof Float aFloat) {
            return floatToBytes(aFloat);
        }
        if (number instanceof Integer integer) {
            return integerToBytes(integer);
        }
        if (number instanceof Long aLong) {
            return longToBytes(aLong);
        }
        if (number instanceof Short aShort) {
            return shortToBytes(aShort);
        }

        throw EncoderException.notSupported(number, Byte[].class);
    }

    private byte[] doubleToBytes(double aDouble) {
        // Writes the big-endian IEEE 754 bits: 1.0 has bits 0x3FF0000000000000, giving 3F F0 00 00
        // 00 00 00 00. doubleToLongBits maps every NaN to one canonical pattern.
        long bits = Double.doubleToLongBits(aDouble);
        return new byte[] {
            (byte) (bits >>> 56),
            (byte) (bits >>> 48),
            (byte) (bits >>> 40),
            (byte) (bits >>> 32),
            (byte) (bits >>> 24),
            (byte) (bits >>> 16),
            (byte) (bits >>> 8),
            (byte) bits
        };
    }

    private byte[] floatToBytes(float aFloat) {
        // Raw bits keep any NaN payload. The int widens to long, but each cast keeps only the low
        // eight bits, so 1.0f still gives 3F 80 00 00.
        long bits = Float.floatToRawIntBits(aFloat);
        return new byte[] {
            (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits
        };
    }

    @SuppressWarnings("PointlessBitwiseExpression")
    private byte[] integerToBytes(Integer aInt) {
        // Writes the most significant byte first: 258 gives 00 00 01 02, and -1 gives FF FF FF FF.
        return new byte[]{
            (byte) (aInt >>> 24),
            (byte) (aInt >>> 16),
            (byte) (aInt >>> 8),
            (byte) (aInt >>> 0)
        };
    }

    @SuppressWarnings("PointlessBitwiseExpression")
    private byte[] longToBytes(Long aLong) {
        return new byte[] {(byte) (aLong >>> 56),
            (byte) (aLong >>> 48),
            (byte) (aLong >>> 40),
            (byte) (aLong >>> 32),
            (byte) (aLong >>> 24),
            (byte) (aLong >>> 16),
            (byte) (aLong >>> 8),
            (byte) (aLong >>> 0)
        };
    }

    @SuppressWarnings("PointlessBitwiseExpression")
    private byte[] shortToBytes(Short aShort) {
        // The short is sign-extended to int before shifting, but the byte casts drop the extra
        // bits, so -2 gives FF FE.
        return new byte[] {(byte) (aShort >>> 8), (byte) (aShort >>> 0)};
    }

    private byte[] uuidToBytes(UUID uuid) throws EncoderException {
        try {
            // Encodes the UUID's canonical 36-character text, not its 16 raw bytes.
            return uuid.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new EncoderException("Error when encoding UUID to byte[] due to unsupported encoding " + encoding);
        }
    }

    private byte[] jsonObjectToBytes(JsonObject json) throws EncoderException {
        try {
            // Serializes with a plain Gson instance, then encodes the text with the configured
            // charset.
            return GSON.toJson(json).getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new EncoderException(
                "Error when encoding JsonObject to byte[] due to unsupported encoding " + encoding
            );
        }
    }

    private byte[] pyArrayToBytes(PyArray pyArray) throws EncoderException {
        Object array = pyArray.getArray();

        if (array instanceof byte[] bytes) {
            return bytes;
        } else if (array instanceof int[] intArray) {
            // Each int keeps only its low eight bits, so [1, 255, 256] becomes 01 FF 00.
            ByteBuffer buffer = ByteBuffer.allocate(intArray.length);

            for (int item : intArray) {
                buffer.put((byte) item);
            }

            return buffer.array();
        } else {
            // Any other array element type, such as chars or doubles, is rejected.
            throw new EncoderException(
                "Error when encoding PyArray of %s to byte[]".formatted(array.getClass().getComponentType())
            );
        }
    }

    private byte[] stringToBytes(String data) throws EncoderException {
        // BASE_64 is checked before the charset path, so Base64 decoding applies only to string
        // input.
        if (BASE_64_ENCODING.equals(encoding)) {
            return Base64.decode(data);
        }
        try {
            return data.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new EncoderException("Error when encoding String to byte[] due to unsupported encoding " + encoding);
        }
    }

    private static final class Factory implements EncoderFactory {

        private static final EventStreamEncoder.Descriptor DESCRIPTOR;

        static {
            JsonObject props = new JsonObject();
            props.addProperty(ENCODING_KEY, StandardCharsets.UTF_8.name());
            DESCRIPTOR = new EventStreamEncoder.Descriptor(
                "ignition.byteArray",
                "ByteArray",
                props
            );
        }

        @Override
        public Descriptor getDescriptor() {
            return DESCRIPTOR;
        }

        @Override
        public EventStreamEncoder create(@Nullable JsonObject config) {
            // A missing config or key gives null, which the constructor replaces with UTF-8.
            String encoding = (config != null && config.has(ENCODING_KEY)) ? config.get(ENCODING_KEY).getAsString() : null;
            return new ByteArrayEncoder(encoding);
        }

        @Override
        public Class<?> getType() {
            // Registers this factory under byte[].class in the registry's type map.
            return byte[].class;
        }
    }
}
