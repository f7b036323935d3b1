/*
 * Converts the SDK's scan filters, settings and callback into their platform forms and forwards
 * start and stop to the platform LE scanner.
 */
package com.cyvivan.sdk.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands scans on to the platform LE scanner of the default adapter.
 */
public class BleScanner {
    private final BluetoothLeScanner scanner;

    private BleScanner(BluetoothLeScanner scanner) {
        this.scanner = scanner;
    }

    /**
     * Null without an adapter, or when the adapter gives no LE scanner (Bluetooth off).
     */
    public static BleScanner getInstance() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return null;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        return scanner != null ? new BleScanner(scanner) : null;
    }

    public void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        List<android.bluetooth.le.ScanFilter> platformFilters = new ArrayList<>();
        // filters must not be null; an empty list scans with no filtering.
        for (ScanFilter filter : filters) {
            platformFilters.add(filter.filter);
        }
        // The platform identifies a scan by its callback object, so stopScan must get the same
        // ScanCallback to reach the same platformCallback.
        scanner.startScan(platformFilters, settings.settings, callback.platformCallback);
    }

    public void stopScan(ScanCallback callback) {
        scanner.stopScan(callback.platformCallback);
    }
}
