package com.cyvivan.sdk.a;

import com.cyvivan.sdk.ble.a.BleResult;

/**
 * Receives one result per command: reply bytes or an error code.
 */
public interface CmdCallback {
    void onResponse(BleResult bleResult);
}
