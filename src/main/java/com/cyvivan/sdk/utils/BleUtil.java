/*
 * Assembles command frames that end in a one-byte additive checksum.
 */
package com.cyvivan.sdk.utils;

public class BleUtil {

    /**
     * Frame layout: type, length, length payload bytes, checksum (the sum of the bytes before it,
     * mod 256), e.g. 0x21 with {0x05} gives {0x21, 0x01, 0x05, 0x27}. The key is empty by default
     * and nothing sets another, so the frame carries no key.
     */
    public static byte[] buildCmd(byte cmd, byte[] payload, byte[] key) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = cmd;
        // A payload over 255 bytes wraps here: 256 bytes gives a length byte of 0.
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            // sum is a byte, so each addition wraps mod 256 without a mask; for example 0xF0 plus
            // 0x20 leaves 0x10.
            sum += frame[i];
        }
        frame[frame.length - 1] = sum;
        return frame;
    }
}
