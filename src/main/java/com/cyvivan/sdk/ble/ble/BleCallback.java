package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * Events from the BLE layer to its owner. Apart from shouldConnect, which decides whether a found
 * device gets connected, every method only reports an event and returns nothing.
 */
public interface BleCallback {

    /**
     * 蓝牙设备状态改变
     *
     * @param device 蓝牙设备
     * @param status 状态
     */
    void onDeviceStatusChanged(BluetoothDevice device, int status);

    /**
     * 蓝牙设备连接成功
     *
     * @param device 蓝牙设备
     */
    void onGattConnected(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * 蓝牙设备断开连接成功
     *
     * @param device 蓝牙设备
     */
    void onGattDisconnected(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * 当ble连接成功并且已经discoverService
     */
    void onDeviceReady(BluetoothDevice device);

    /**
     * @param device the device that was lost
     */
    void onDeviceLost(BluetoothDevice device);

    /**
     * 拿到蓝牙设备后是否连接
     *
     * @param device 蓝牙设备
     * @return true 连接 false 不连接
     */
    boolean shouldConnect(BluetoothDevice device);

    void onDeviceBonding(BluetoothDevice device);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onBondNone(BluetoothDevice device);

    void onDeviceBonded(BluetoothDevice device);

    void onDeviceScanned(BluetoothDevice device, String deviceName, int rssi);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onDeviceBondChanged(BluetoothDevice device, boolean rebond);

}
