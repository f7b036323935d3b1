package com.cyvivan.sdk.a;

import com.cyvivan.sdk.ble.b.ScanResult;

/**
 * Listener for scan advertisements, called once for each result found.
 */
public interface ResultListener {

    /**
     * Callback when a BLE advertisement has been found.
     *
     * @param result A {@link ScanResult} object containing scan data.
     */
    void onResult(ScanResult result);
}
