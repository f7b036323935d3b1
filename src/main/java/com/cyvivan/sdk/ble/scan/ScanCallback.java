/*
 * Adapts the platform's scan callback. One platform listener per instance receives each event,
 * wraps every platform result in a ScanResult and calls the matching overridable method.
 */
package com.cyvivan.sdk.ble.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan events, with the platform's results wrapped. Subclasses override what they need; the
 * methods here do nothing.
 */
public class ScanCallback {

    /**
     * Registered with the platform scanner; hands each event on to this callback.
     */
    final android.bluetooth.le.ScanCallback platformCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // A new wrapper is made for each event, so two results for one device are never the
            // same object.
            ScanCallback.this.onScanResult(callbackType, new ScanResult(result));
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            // Keeps the platform's order; an empty batch gives an empty list.
            List<ScanResult> wrapped = new ArrayList<>();
            for (android.bluetooth.le.ScanResult result : results) {
                wrapped.add(new ScanResult(result));
            }
            ScanCallback.this.onBatchScanResults(wrapped);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // errorCode is the platform's failure code, passed on unchanged.
            ScanCallback.this.onScanFailed(errorCode);
        }
    };

    public void onScanResult(int callbackType, ScanResult result) {
    }

    public void onBatchScanResults(List<ScanResult> results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
