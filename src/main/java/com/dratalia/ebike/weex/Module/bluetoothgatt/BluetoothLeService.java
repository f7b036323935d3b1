/*
 * Bound Android service that wraps a single BluetoothGatt client to a BLE device and turns its
 * callbacks into app-wide broadcasts. A caller binds, reaches the service through LocalBinder,
 * calls initialize to obtain the adapter, then connect with a device address. The GATT callback
 * records connectionState, starts service discovery once connected, and broadcasts connected,
 * disconnected, services-discovered and data-available actions. After discovery, callers look up
 * services and characteristics, enable notifications and write values through the same
 * bluetoothGatt. Unbinding closes the client.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService extends Service {
    public static final UUID HEART_RATE_UUID = UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT);
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Translates GATT events into broadcasts. Failed reads and all write completions produce no
     * broadcast.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Notifications arrive here once setCharacteristicNotification has enabled them for a
        // characteristic.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothLeService.this.broadcastUpdate("com.xunce.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothLeService.this.broadcastUpdate("com.xunce.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothLeService.this.connectionState = BluetoothProfile.STATE_CONNECTED;
                BluetoothLeService.this.broadcastAction("com.xunce.bluetooth.le.ACTION_GATT_CONNECTED");
                Log.i(TAG, "Connected to GATT server.");
                // Discovery starts only after a connection, so callers get services-discovered
                // after connected. The boolean result of discoverServices is only logged.
                Log.i(TAG, "Attempting to start service discovery:" + BluetoothLeService.this.bluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The client is kept here, so a later connect to the same address can reuse it
                // through bluetoothGatt.connect().
                BluetoothLeService.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                BluetoothLeService.this.broadcastAction("com.xunce.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothLeService.this.broadcastAction("com.xunce.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };
    private final IBinder binder = new LocalBinder();
    private String deviceAddress;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    /**
     * Holds STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED; it is set by connect and by
     * the callback.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Builds the data broadcast. A heart-rate measurement becomes a decimal string, and any other
     * characteristic is passed on as its raw bytes.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        int format;
        Intent intent = new Intent(action);
        if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
            if ((characteristic.getValue()[0] & 1) != 0) {
                // Bit 0 of the value's flags byte picks the width. The value is read from offset
                // 1, after the flags byte.
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(TAG, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(TAG, "Heart rate format UINT8.");
            }
            // With flags 0x00, one byte is read at offset 1, so bytes 00 48 give 72. With flags
            // 0x01, bytes 1 and 2 are read little-endian, so 01 48 00 also gives 72.
            int heartRate = characteristic.getIntValue(format, 1);
            Log.d(TAG, String.format("Received heart rate: %d", heartRate));
            intent.putExtra("com.xunce.bluetooth.le.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            // Other characteristics are sent as a String holding one ISO-8859-1 char per raw byte.
            // A null or empty value sends the broadcast with no extra.
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra("com.xunce.bluetooth.le.EXTRA_DATA", new String(data, StandardCharsets.ISO_8859_1));
            }
        }
        sendBroadcast(intent);
    }

    private void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Queues a write of the characteristic's current value. Completion arrives in
     * onCharacteristicWrite, which ignores it.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else {
            this.bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // setCharacteristicNotification only enables local delivery. For heart rate, the client
        // configuration descriptor is also written so the remote device starts or stops sending.
        if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            this.bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Must succeed before connect, which refuses to run while bluetoothAdapter is null. The
     * manager is looked up once, but the adapter is fetched again on every call.
     */
    public boolean initialize() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter != null) {
            return true;
        }
        Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        return false;
    }

    public boolean connect(String address) {
        if (this.bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        } else if (this.deviceAddress == null || !address.equals(this.deviceAddress) || this.bluetoothGatt == null) {
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            if (device != null) {
                // A client left for another address is released before the new one replaces it.
                close();
                // autoConnect is false, so this is a direct attempt. The outcome comes later
                // through onConnectionStateChange, and returning true means only that the attempt
                // started.
                this.bluetoothGatt = device.connectGatt(this, false, this.gattCallback);
                Log.d(TAG, "Trying to create a new connection.");
                this.deviceAddress = address;
                this.connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            }
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        } else {
            // Same address with a live client: that client is reconnected rather than a new one
            // being built.
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (this.bluetoothGatt.connect()) {
                this.connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            }
            return false;
        }
    }

    /**
     * Returns null both when there is no client and when the device has no service with this UUID.
     * UUID.fromString throws on a malformed string.
     */
    public List<BluetoothGattCharacteristic> getServiceCharacteristics(String uuid) {
        if (this.bluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = this.bluetoothGatt.getService(UUID.fromString(uuid));
        if (service == null) {
            return null;
        }
        return service.getCharacteristics();
    }

    /**
     * Only starts the disconnect. The client is kept until close, and ACTION_GATT_DISCONNECTED
     * comes from the callback.
     */
    public void disconnect() {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.disconnect();
    }

    /**
     * Unlike getServiceCharacteristics, a null or empty uuid returns null here instead of reaching
     * UUID.fromString.
     */
    public BluetoothGattService getServiceByUuid(String uuid) {
        if (TextUtils.isEmpty(uuid) || this.bluetoothGatt == null) {
            return null;
        }
        return this.bluetoothGatt.getService(UUID.fromString(uuid));
    }

    /**
     * Releases the client and nulls it, so the next connect builds a fresh one. With no client,
     * the call does nothing.
     */
    public void close() {
        if (this.bluetoothGatt == null) {
            return;
        }
        this.bluetoothGatt.close();
        this.bluetoothGatt = null;
    }

    /**
     * The list only has entries after service discovery has completed.
     */
    public List<BluetoothGattService> getGattServices() {
        if (this.bluetoothGatt == null) {
            return null;
        }
        return this.bluetoothGatt.getServices();
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Closing here ties the GATT connection's lifetime to the binding.
     */
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Gives a client in the same process the service instance itself. getService is
     * package-private, so only this package can call it.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
