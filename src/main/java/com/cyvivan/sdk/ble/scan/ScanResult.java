/*
 * Read-only view over a platform scan result; each getter asks the wrapped result on every call.
 */
package com.cyvivan.sdk.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * One advertisement found by the scanner, wrapping the platform's result.
 */
public class ScanResult {
    private final android.bluetooth.le.ScanResult result;

    public ScanResult(android.bluetooth.le.ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice getDevice() {
        return result.getDevice();
    }

    public int getRssi() {
        // Signal strength in dBm, as the platform measured it.
        return result.getRssi();
    }

    /**
     * The advertised data; may be null.
     */
    public ScanRecord getRecord() {
        return result.getScanRecord();
    }
}
