/*
 * Holds a delay that BleApiClient.setDefend hands to encode.
 */
package com.cyvivan.sdk.ble.model;

/**
 * Delay in seconds sent as the argument of the defend command.
 */
public class DelayParam {
    private final int seconds;

    public DelayParam(int seconds) {
        this.seconds = seconds;
    }

    /**
     * The delay as two big-endian bytes, e.g. 300 gives {0x01, 0x2C}.
     */
    public byte[] getData() {
        // Only the low 16 bits are kept, so 65536 gives {0x00, 0x00}.
        return new byte[]{(byte) (seconds >> 8), (byte) seconds};
    }
}
