package com.zentalia.ble.util;

import java.util.Arrays;

public class ByteUtils {
    /**
     * A copy of the bytes, or null for null.
     */
    public static byte[] copyBytes(byte[] data) {
        return data == null ? null : Arrays.copyOf(data, data.length);
    }

    public static byte[] slice(byte[] data, int start, int length) {
        return Arrays.copyOfRange(data, start, start + length);
    }

    /**
     * The bytes read as one unsigned big-endian number.
     */
    public static int toInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
