package com.cyvivan.sdk.callback;

import com.cyvivan.sdk.ble.scan.ScanResult;

/**
 * Listener for scan advertisements, called once for each result found.
 */
public interface DataCallback {

    /**
     * Callback when a BLE advertisement has been found.
     *
     * @param result A {@link ScanResult} object containing scan data.
     */
    void onResult(ScanResult result);
}
