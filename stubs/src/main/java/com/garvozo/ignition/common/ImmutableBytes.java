// Stand-in for the host platform's ImmutableBytes: a byte array that is copied in and out.
package com.garvozo.ignition.common;

import java.util.Arrays;

public final class ImmutableBytes {

    private final byte[] bytes;

    public ImmutableBytes(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImmutableBytes other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
