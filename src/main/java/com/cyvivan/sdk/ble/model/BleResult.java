/*
 * Carries one command's outcome to its ResponseCallback. The byte[] constructor lets PacketParser
 * check the frame, then copies the code and data of the BleErrorCode it returns.
 */
package com.cyvivan.sdk.ble.model;

import com.cyvivan.sdk.ble.response.BleErrorCode;
import com.cyvivan.sdk.utils.PacketParser;

/**
 * Result handed to a command's callback: code 0 on success, and data for replies that carry
 * values.
 */
public class BleResult {
    public final int code;
    public final String data;

    public BleResult(BleErrorCode errorCode) {
        this.code = errorCode.code;
        this.data = errorCode.data;
    }

    /**
     * Checks and parses a reply frame.
     */
    public BleResult(byte[] reply) {
        this(new PacketParser().parseResponse(reply));
    }

    @Override
    public String toString() {
        return "BleResult{code=" + code + ", data=" + data + "}";
    }
}
