/*
 * Holds two Bluetooth UUID strings in the full base form that BleToolTest's uuid helper also
 * builds.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

/**
 * Standard Bluetooth ids used by BluetoothLeService.
 */
public class GattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
