/*
 * The single listener that BleApiClient calls from its GATT callback and from its adapter-state
 * path.
 */
package com.cyvivan.sdk.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Receives adapter, connection, error, readiness and RSSI events for the device.
 */
public interface ConnectionListener {

    void onBleAdapterStateChanged(int state);

    void onConnect(BluetoothDevice device);

    void onDisConnect(BluetoothDevice device);

    /**
     * BleApiClient's scan hook calls this for each scanned device, with its name and bond state.
     */
    void onError(BluetoothDevice device, String message, int errorCode);

    void onDeviceReady(BluetoothDevice device);

    void onReadRemoteRssi(int rssi);
}
