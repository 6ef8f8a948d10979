/*
 * Turns a command number and optional text into one request frame: a 12-byte header of six
 * big-endian 16-bit fields followed by the text's UTF-8 bytes.
 */
package com.zentalia.ble.data;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Frames a request as the firmware reads it, big-endian: 0x4C50, 0x0000 (responses carry 0x8000),
 * type 0, count 0, cmd, payload length, then the command's UTF-8 bytes.
 */
public class CommandEncoder {
    private static final int HEADER_LENGTH = 12;

    /**
     * Returns null when cmd or the payload length does not fit in two bytes.
     */
    public static byte[] encode(int cmd, String command) {
        // Null text gives an empty payload, so the frame is the header alone with length 0.
        byte[] payload = command == null ? new byte[0] : command.getBytes(StandardCharsets.UTF_8);
        // e.g. cmd 0x10000 or a 70000-byte payload returns null; cmd 5 with text ab gives 14 bytes
        // ending 00 05 00 02 61 62.
        if (cmd < 0 || cmd > 0xFFFF || payload.length > 0xFFFF) {
            return null;
        }
        return ByteBuffer.allocate(HEADER_LENGTH + payload.length)
                .putShort((short) 0x4C50)
                .putShort((short) 0x0000)
                .putShort((short) 0)
                .putShort((short) 0)
                .putShort((short) cmd)
                .putShort((short) payload.length)
                .put(payload)
                .array();
    }
}
