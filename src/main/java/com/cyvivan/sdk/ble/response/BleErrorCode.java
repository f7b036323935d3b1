/*
 * Fixed instances cover the SDK's own outcomes; the factories wrap a device error byte, or a code
 * with parsed data.
 */
package com.cyvivan.sdk.ble.response;

/**
 * Outcome of one command: code 0 is success, negative codes are the SDK's own errors, positive
 * codes are error bytes sent by the device. data carries a parsed reply as JSON, or null.
 */
public class BleErrorCode {
    /**
     * Shared instances; compare code rather than identity, since the factories create new objects.
     */
    public static final BleErrorCode ERR_OK = new BleErrorCode(0, null);
    public static final BleErrorCode ERR_UNKNOWN = new BleErrorCode(-1, null);
    public static final BleErrorCode ERR_TIMEOUT = new BleErrorCode(-2, null);
    public static final BleErrorCode ERR_RSP_CHECK_FAILED = new BleErrorCode(-3, null);

    public final int code;
    public final String data;

    private BleErrorCode(int code, String data) {
        this.code = code;
        this.data = data;
    }

    /**
     * An error byte from the device, read unsigned, so 0x81 gives 129.
     */
    public static BleErrorCode fromCode(byte errorCode) {
        // The mask stops sign extension: without it 0x81 would become -127, which would read as an
        // SDK error.
        return new BleErrorCode(errorCode & 0xFF, null);
    }

    public static BleErrorCode withData(int code, String data) {
        return new BleErrorCode(code, data);
    }
}
