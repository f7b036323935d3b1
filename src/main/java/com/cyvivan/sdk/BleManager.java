/*
 * Finds one BLE device by scanning, connects to it and exchanges request/reply commands with it.
 * connect stores the target address and, if the adapter is on, starts a low-latency scan filtered
 * on config.scanServiceId; each scan result is matched against that address and connected. After
 * the base class connects, the GATT callback looks up the write and notify characteristics and
 * enables notifications. sendCommand writes bytes and hands a ResponseReader to a single-thread
 * executor, while notifications push each reply into responseQueue; readers run one at a time in
 * submission order, each taking the next reply. Disconnecting and resetting empty the queue, and
 * close shuts the reader thread down.
 */
package com.cyvivan.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivan.sdk.callback.ResponseCallback;
import com.cyvivan.sdk.ble.response.BleErrorCode;
import com.cyvivan.sdk.ble.model.BleResult;
import com.cyvivan.sdk.ble.scan.BleScanner;
import com.cyvivan.sdk.ble.scan.ScanCallback;
import com.cyvivan.sdk.ble.scan.ScanFilter;
import com.cyvivan.sdk.ble.scan.ScanResult;
import com.cyvivan.sdk.ble.scan.ScanSettings;
import com.cyvivan.sdk.ble.ble.BaseBleManager;
import com.cyvivan.sdk.ble.ble.GattOperation;
import com.cyvivan.sdk.log.Logger;
import com.cyvivan.sdk.utils.BleUuids;
import com.cyvivan.sdk.utils.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleManager extends BaseBleManager<BleCallback> {
    BleApiClient config;
    /**
     * Address given to connect, against which scan results are matched; it stays empty until
     * connect is called.
     */
    private String targetAddress = "";
    /**
     * When true, the scan is stopped once a matching device is found; connect(String, boolean)
     * sets it.
     */
    private boolean autoConnect = true;
    /**
     * Filled by setupCharacteristics and set to null by reset; sendCommand refuses to send while
     * writeCharacteristic is null.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Holds the unread responses. It has no bound, so put never blocks the notification callback.
     */
    LinkedBlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<>();
    private Context context;
    /**
     * A single thread, so ResponseReaders run one after another in the order sendCommand submitted
     * them, and no two readers wait on the queue at once.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    public BleManager(Context context, BleApiClient config) {
        super(context);
        this.context = context;
        this.config = config;
        // With config.autoConnect set, construction already starts a connection, using the value
        // Logger.create builds from the application context.
        if (config.autoConnect) {
            connect(Logger.create(context.getApplicationContext(), null, "blemanager : ", "blemanager : "));
        }
    }

    /**
     * Starts the scan only when the adapter is already on; otherwise it asks the user to turn it
     * on and returns without scanning, with a request code chosen by the enable flag. With no
     * adapter nothing happens.
     */
    private void enableBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter) {
            if (!bluetoothAdapter.isEnabled()) {
                // context must be an Activity on this path, because it is cast to start the enable
                // request for a result.
                Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) context).startActivityForResult(enableAdapter,
                        enable ? 20019 : 20018);
            } else {
                startScan();
            }
        }
    }

    private void startScan() {
        BleScanner scanner = BleScanner.getInstance();
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setLowPower(false)
                .build();
        List<ScanFilter> filters = new ArrayList<>();
        // Only devices advertising the service built from the short id config.scanServiceId are
        // reported.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BleUuids.uuidFromShort(config.scanServiceId)))
                .build();
        filters.add(filter);

        scanner.startScan(filters, settings, scanCallback);
    }

    @Override
    protected GattCallback getConnectCallback() {
        return connectCallback;
    }

    /**
     * Base-class GATT callbacks: these set up the characteristics and route each notification into
     * responseQueue.
     */
    private GattCallback connectCallback = new GattCallback() {

        // Clears the characteristics so sendCommand fails at once until a new setup, and drops
        // replies left from the old link so they are not paired with later commands.
        @Override
        protected void reset() {
            writeCharacteristic = null;
            notifyCharacteristic = null;
            if (responseQueue.size() > 0)
                responseQueue.clear();
        }

        @Override
        protected void onAdapterStateChanged(int state) {
            super.onAdapterStateChanged(state);
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicWrite(gatt, characteristic);
        }

        @Override
        protected boolean setupCharacteristics(BluetoothGatt gatt) {
            // Both characteristics are looked up in the service named by config.serviceUuid. Setup
            // fails unless both are found.
            BluetoothGattService service = gatt.getService(config.serviceUuid);
            if (service != null) {
                writeCharacteristic = service.getCharacteristic(config.writeUuid);
                notifyCharacteristic = service.getCharacteristic(config.notifyUuid);
            }
            return writeCharacteristic != null && notifyCharacteristic != null;
        }

        @Override
        protected Deque<GattOperation> createOperations(BluetoothGatt gatt) {
            // Notifications are enabled here directly, and null is returned in place of a queue of
            // operations.
            enableNotifications(notifyCharacteristic);
            return null;
        }

        @Override
        protected void onDisconnected() {
            super.onDisconnected();
            // A leftover reply would be taken by the next reader as the answer to its own command,
            // so any are dropped on disconnect.
            if (responseQueue.size() > 0)
                responseQueue.clear();
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicRead(gatt, characteristic);
        }

        @Override
        protected void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Each notification becomes one queue entry, which exactly one ResponseReader will
            // take.
            byte[] rsp = characteristic.getValue();
            try {
                // Both change callbacks feed the same queue.
                responseQueue.put(rsp);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCharacteristicChangedWithValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChangedWithValue(gatt, characteristic);
            byte[] rsp = characteristic.getValue();
            try {
                responseQueue.put(rsp);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Every result that passes the service filter goes to config.dataCallback first,
            // whether or not it matches the target.
            if (null != config.dataCallback) {
                config.dataCallback.onResult(result);
            }
            // deviceId is looked up in the advertising record bytes by BytesUtil.findTlvValue,
            // keyed by the device name.
            String deviceId = null;
            if (result.getRecord() != null) {
                deviceId = BytesUtil.findTlvValue(
                        result.getRecord().getBytes(), result.getDevice().getName());
            }
            // A device matches when its address equals the formatted target address, or when
            // deviceId has exactly 12 characters and ends the target string; so a deviceId equal
            // to the last 12 characters of targetAddress matches even if the address forms differ.
            if (BytesUtil.formatMacAddress(targetAddress).equals(result.getDevice().getAddress()) ||
                    (!TextUtils.isEmpty(deviceId) && deviceId.length() == 12 && targetAddress.endsWith(deviceId))) {
                connect(result.getDevice());
                // With autoConnect false the scan keeps running after a match, so later results
                // from the same device call connect again.
                if (autoConnect) {
                    BleScanner scanner = BleScanner.getInstance();
                    if (null != scanner) {
                        scanner.stopScan(scanCallback);
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };

    public void connect(String address) {
        // Defaults to stopping the scan on the first match.
        connect(address, true);
    }

    public void connect(String address, boolean autoConnect) {

        // Stored before the scan starts so the first results are matched against it.
        targetAddress = address;
        // enable bluetooth adapter, start scanner
        enableBluetooth(true);
        this.autoConnect = autoConnect;
    }

    /**
     * The executor is not recreated, so after close no reply can be read for a new command.
     */
    public void close(boolean stopScan) {
        // stop scan
        if (stopScan) {
            stopScan();
        }

        release();

        // shutdownNow interrupts the waiting reader, which then reports ERR_UNKNOWN; readers queued
        // behind it do not run.
        if (executor != null)
            executor.shutdownNow();
    }

    public void stopScan() {
        BleScanner scanner = BleScanner.getInstance();
        if (null != scanner) {
            scanner.stopScan(scanCallback);
        }
    }

    public void sendCommand(byte[] data, ResponseCallback callback) {

        // Without a completed setup nothing is written, and the callback, if any, gets ERR_UNKNOWN
        // at once.
        if (writeCharacteristic == null) {
            if (null != callback)
                callback.onResponse(new BleResult(BleErrorCode.ERR_UNKNOWN));
            return;
        }

        // Logging of sent and received bytes is tied to config.autoConnect.
        if (config.autoConnect) {
            Log.d("Send cmd : ", Arrays.toString(data));
        }

        // The first byte of data is the command code that the reply must echo, so data needs at
        // least one byte; sending {5, 1, 2} succeeds only if the next queued reply starts with 5.
        write(writeCharacteristic, data);
        executor.submit(new ResponseReader(data[0], callback));
    }

    @Override
    public boolean disconnect() {
        // Cleared before the base disconnect so no stale reply outlives the link.
        if (responseQueue.size() > 0)
            responseQueue.clear();
        return super.disconnect();
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean isBluetoothEnabled(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter){
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Waits for one reply to one command and reports it through the callback on the executor
     * thread.
     */
    class ResponseReader implements Runnable {

        private byte commandCode;
        private ResponseCallback callback;

        public ResponseReader(byte cmdType, ResponseCallback callback) {
            this.commandCode = cmdType;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Takes the oldest queued reply, waiting up to 10 seconds; null means none arrived
                // in that time.
                byte[] rs = responseQueue.poll(10, TimeUnit.SECONDS);
                // With no callback, the reply is still taken from the queue, then dropped.
                if (callback == null) return;
                if (config.autoConnect) {
                    Log.d("Recv rsp : ", Arrays.toString(rs));
                }
                // A reply whose first byte differs from the command code is reported as
                // ERR_TIMEOUT and not put back; with command code 5, the reply {6, 0} gives
                // ERR_TIMEOUT and is lost.
                if (rs == null || rs[0] != commandCode) {
                    callback.onResponse(new BleResult(BleErrorCode.ERR_TIMEOUT));
                } else {
                    callback.onResponse(new BleResult(rs));
                }
            } catch (InterruptedException e) {
                if (null != callback)
                    callback.onResponse(new BleResult(BleErrorCode.ERR_UNKNOWN));
                e.printStackTrace();
            }
        }
    }
}
