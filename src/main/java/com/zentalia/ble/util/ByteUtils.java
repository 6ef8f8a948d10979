/*
 * Byte-array helpers for reading packets: a null-preserving copy, a zero-padded slice and a
 * big-endian unsigned decode.
 */
package com.zentalia.ble.util;

import java.util.Arrays;

public class ByteUtils {
    /**
     * A copy of the bytes, or null for null.
     */
    public static byte[] copyBytes(byte[] data) {
        return data == null ? null : Arrays.copyOf(data, data.length);
    }

    /**
     * length bytes from start; bytes past the end of data read as 0, so a short last packet can
     * still be looked at as a header.
     */
    public static byte[] slice(byte[] data, int start, int length) {
        // A start at or past the end gives all zeros; e.g. slicing 3 bytes at start 2 with length
        // 4 returns the last byte then three zeros.
        byte[] part = new byte[length];
        if (start < data.length) {
            System.arraycopy(data, start, part, 0, Math.min(length, data.length - start));
        }
        return part;
    }

    /**
     * The bytes read as one unsigned big-endian number.
     */
    public static int toInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            // e.g. bytes 01 2C give 300; only four bytes fit an int, so with more the earliest
            // shift out, and a set top bit in four bytes gives a negative value.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
