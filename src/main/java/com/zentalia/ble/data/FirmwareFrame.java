/*
 * Collects the payload of one firmware response across several notified packets. The header's
 * code, count and length are fixed at build, addData appends raw bytes, and getResult gives text
 * only once at least length bytes have arrived.
 */
package com.zentalia.ble.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One response being joined from notified packets: complete once length payload bytes are in.
 */
public class FirmwareFrame {
    private int code;
    private int count;
    private int length;
    private ByteArrayOutputStream payload = new ByteArrayOutputStream();

    private FirmwareFrame(FirmwareFrameBuilder builder) {
        this.code = builder.code;
        this.count = builder.count;
        this.length = builder.length;
    }

    /**
     * Every byte passed counts toward length, so header bytes must be stripped before calling.
     */
    public void addData(byte[] data) {
        payload.write(data, 0, data.length);
    }

    public int getCode() {
        return code;
    }

    /**
     * The payload's UTF-8 text once complete, bytes beyond length dropped; null before that.
     */
    public String getResult() {
        // e.g. length 5 after packets of 3 and 4 bytes: the first call gives null and the second
        // returns the first 5 bytes as text; length 0 gives an empty string at once.
        if (payload.size() < length) {
            return null;
        }
        // A fixed byte count is decoded, so a multibyte character cut at length becomes a
        // replacement character.
        return new String(payload.toByteArray(), 0, length, StandardCharsets.UTF_8);
    }

    public static class FirmwareFrameBuilder {
        private int code;
        private int count;
        private int length;

        public FirmwareFrameBuilder(int code, int count, int length) {
            this.code = code;
            this.count = count;
            this.length = length;
        }

        public FirmwareFrame build() {
            return new FirmwareFrame(this);
        }
    }
}
