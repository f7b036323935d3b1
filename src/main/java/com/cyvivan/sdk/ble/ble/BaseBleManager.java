/*
 * A subclass supplies its GattCallback through getConnectCallback. After discovery it checks the
 * characteristics and returns the initial operations, which run before onDeviceReady. requestMtu,
 * enableNotifications and write enqueue a GattOperation under the object lock, and nextOperation
 * starts the head of the queue. onCharacteristicWrite, onDescriptorWrite and onMtuChanged then
 * finish it through operationCompleted. connected, the queue and both flags are link state that
 * clearLink resets on disconnection and on release. A disconnect leaves gatt open until release()
 * or the next connect() closes it.
 */
package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.cyvivan.sdk.utils.BleUuids;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One GATT link to one device. Reports the link's events to the callback and runs GATT operations
 * one at a time: the next starts when the GATT callback of the previous one has arrived, or at
 * once when the previous one could not be started.
 */
public abstract class BaseBleManager<E extends BleCallback> {
    /**
     * Client Characteristic Configuration descriptor, written to turn notifications on.
     */
    private static final UUID CCCD_UUID = BleUuids.uuidFromShort(0x2902);

    private final Context context;
    /**
     * Must be set before connect(), because the GATT callbacks call it without a null check.
     */
    private E callback;
    /**
     * Guarded by the object lock; null means there is no client, and enqueue then refuses
     * operations.
     */
    private BluetoothGatt gatt;
    /**
     * Volatile because onConnectionStateChange writes it on the binder thread without the lock,
     * while connect() reads it.
     */
    private volatile boolean connected;
    private final LinkedList<GattOperation> operations = new LinkedList<>();
    /**
     * Set while a started operation waits for its GATT callback.
     */
    private boolean operationInProgress;
    /**
     * Set from service discovery until the initial operations are done, when onDeviceReady follows.
     */
    private boolean initInProgress;

    public BaseBleManager(Context context) {
        this.context = context;
    }

    public void setCallback(E callback) {
        this.callback = callback;
    }

    protected abstract GattCallback getConnectCallback();

    /**
     * Does nothing while a link is up; an unfinished earlier attempt is closed first.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (connected)
            return;
        // Closes a GATT client left from an earlier link or attempt, so only one client at a time
        // delivers events to gattCallback.
        release();
        // autoConnect false asks for a direct attempt; the outcome arrives in
        // onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public boolean requestMtu(int mtu) {
        // True means queued, not done; the new MTU is reported through onMtuChanged.
        return enqueue(GattOperation.requestMtu(mtu));
    }

    protected boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        return enqueue(GattOperation.enableNotifications(characteristic));
    }

    protected boolean write(BluetoothGattCharacteristic characteristic, byte[] data) {
        return enqueue(GattOperation.write(characteristic, data));
    }

    /**
     * The link's end is reported through onConnectionStateChange.
     */
    public synchronized boolean disconnect() {
        if (gatt == null)
            return false;
        // gatt is not closed here, so a later connect() or release() still has to close it.
        gatt.disconnect();
        return true;
    }

    /**
     * Closes the GATT client; no events follow for it.
     */
    public synchronized void release() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // Runs even when gatt was null, so the subclass is reset on every release.
        clearLink();
    }

    private synchronized void clearLink() {
        connected = false;
        operations.clear();
        operationInProgress = false;
        initInProgress = false;
        getConnectCallback().reset();
    }

    private synchronized boolean enqueue(GattOperation operation) {
        // Without a client nothing is queued and the caller gets false.
        if (gatt == null)
            return false;
        operations.add(operation);
        // Starts the operation at once when idle; otherwise it waits for the running operation's
        // callback.
        nextOperation();
        return true;
    }

    private synchronized void operationCompleted() {
        // Called for every status, so a failed operation still frees the queue.
        operationInProgress = false;
        nextOperation();
    }

    private synchronized void nextOperation() {
        if (operationInProgress)
            return;
        GattOperation operation = operations.poll();
        if (operation == null) {
            if (initInProgress) {
                initInProgress = false;
                // The flag is cleared first, so the report comes once per link. An operation
                // queued from onDeviceReady, such as BleApiClient's MTU request, then runs without
                // a second report.
                callback.onDeviceReady(gatt.getDevice());
            }
            return;
        }
        operationInProgress = true;
        // The GATT callback may come before execute returns (Robolectric calls back at once) and
        // has then started the next operation already.
        if (!execute(operation)) {
            // No callback will come for it
            operationInProgress = false;
            nextOperation();
        }
    }

    /**
     * Starts the operation; false when no GATT callback will follow.
     */
    private boolean execute(GattOperation operation) {
        BluetoothGattCharacteristic characteristic = operation.characteristic;
        switch (operation.type) {
            case WRITE:
                // The value and write type are set on the shared characteristic just before the
                // write. Since only one operation runs at a time, a queued write cannot overwrite
                // a value still being sent.
                characteristic.setValue(operation.value);
                characteristic.setWriteType(operation.writeType);
                return gatt.writeCharacteristic(characteristic);
            case ENABLE_NOTIFICATIONS:
                // Enables delivery on the phone side; the descriptor write below asks the device
                // to send.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
                // Without the descriptor the local enable stays in place, and false lets the queue
                // move on.
                if (descriptor == null)
                    return false;
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            case REQUEST_MTU:
                return gatt.requestMtu(operation.mtu);
            default:
                // Other types are never queued
                return false;
        }
    }

    /**
     * Queues the subclass's initial operations; the queue is held until all are in.
     */
    private synchronized void startInitialOperations(BluetoothGatt gatt) {
        initInProgress = true;
        // Enqueue calls made inside createOperations land in the queue without starting. They run
        // before the returned entries, because addAll appends after them.
        operationInProgress = true;
        Deque<GattOperation> initial = getConnectCallback().createOperations(gatt);
        if (initial != null)
            operations.addAll(initial);
        // Must be cleared before nextOperation, which otherwise returns at once and nothing
        // starts.
        operationInProgress = false;
        nextOperation();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            // A failed status with STATE_CONNECTED falls through both branches and changes
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                callback.onGattConnected(gatt, device);
                callback.onDeviceConnected(device);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The subclass hook runs before clearLink calls reset, so it still sees its link
                // state.
                getConnectCallback().onDisconnected();
                // Cleared before the callbacks, so a connect() made from a listener finds
                // connected false and proceeds.
                clearLink();
                callback.onGattDisconnected(gatt, device);
                callback.onDeviceDisconnected(device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && getConnectCallback().setupCharacteristics(gatt)) {
                startInitialOperations(gatt);
            } else {
                // The device lacks the characteristics
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads are not queued, so no operationCompleted follows, and failed reads are
            // dropped.
            if (status == BluetoothGatt.GATT_SUCCESS)
                getConnectCallback().onCharacteristicRead(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                getConnectCallback().onCharacteristicWrite(gatt, characteristic);
            operationCompleted();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is ignored; a failed descriptor write also advances the queue.
            operationCompleted();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The new MTU is not kept here; only the queue advances.
            operationCompleted();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            callback.onReadRemoteRssi(gatt, rssi, status);
        }

        /**
         * From API 33 the platform calls only this one. Its default passes on to the 2-argument
         * one; not calling super keeps each notification to one hook.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Storing the value lets the hook read it with getValue, as on the older path.
            characteristic.setValue(value);
            getConnectCallback().onCharacteristicChangedWithValue(gatt, characteristic);
        }

        /**
         * Called by the platform before API 33.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            getConnectCallback().onCharacteristicChanged(gatt, characteristic);
        }
    };

    /**
     * The subclass's part: finding its characteristics, the initial operations, and hooks for the
     * link's events. The hooks here do nothing.
     */
    protected abstract class GattCallback {

        /**
         * Clears the subclass's link state; called when the link ends, is released or replaced.
         */
        protected abstract void reset();

        /**
         * Called after service discovery; false disconnects.
         */
        protected abstract boolean setupCharacteristics(BluetoothGatt gatt);

        /**
         * Operations to run before the device is reported ready; may be null.
         */
        protected abstract Deque<GattOperation> createOperations(BluetoothGatt gatt);

        /**
         * Nothing in the SDK calls this: BleApiClient's own receiver reports adapter changes.
         */
        protected void onAdapterStateChanged(int state) {
        }

        protected void onDisconnected() {
        }

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicChangedWithValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }
    }
}
