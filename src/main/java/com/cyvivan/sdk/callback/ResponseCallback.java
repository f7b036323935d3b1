/*
 * BleApiClient's command methods hand this unchanged to protocol.sendCommand.
 */
package com.cyvivan.sdk.callback;

import com.cyvivan.sdk.ble.model.BleResult;

/**
 * Receives one result per command: reply bytes or an error code.
 */
public interface ResponseCallback {
    void onResponse(BleResult bleResult);
}
