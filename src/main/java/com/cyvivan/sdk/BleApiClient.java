/*
 * Public entry point to the device over BLE. The only way to create one is
 * ConnectionBuilder.build(), which wires in a BleManager that reports to gattCallback, a
 * CommandBuilder keyed with key, and a receiver for adapter state. Each command method encodes a
 * type byte and a payload with packetBuilder, then hands the frame and its ResponseCallback to
 * protocol.sendCommand. Link events come back through gattCallback. It forwards them to the
 * ConnectionListener, requests the MTU once the device is ready and, when rssiInterval is
 * positive, polls RSSI on a private HandlerThread. release() tears all of this down.
 */
package com.cyvivan.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.SparseArrayCompat;

import com.cyvivan.sdk.ble.ble.BluetoothStateReceiver;
import com.cyvivan.sdk.ble.model.DelayParam;
import com.cyvivan.sdk.callback.ConnectionListener;
import com.cyvivan.sdk.callback.ResponseCallback;
import com.cyvivan.sdk.callback.DataCallback;
import com.cyvivan.sdk.utils.BleUuids;
import com.cyvivan.sdk.utils.CommandBuilder;

import java.util.UUID;

public class BleApiClient{
    static final private byte[] emptyBytes = {};
    /**
     * UUIDs built from 16-bit short values, used by ConnectionBuilder as its defaults; its
     * scanServiceId default 0x5841L is the same short value as the service UUID.
     */
    static final private UUID defaultServiceUuid = BleUuids.uuidFromShort(0x5841);
    static final private UUID defaultWriteUuid = BleUuids.uuidFromShort(0x5842);
    static final private UUID defaultNotifyUuid = BleUuids.uuidFromShort(0x5843);
    /**
     * Set by build() rather than the constructor; every command and connection method dereferences
     * it without a null check.
     */
    private BleManager protocol;
    private int rssiInterval = 0;
    protected byte[] key;
    /**
     * Null until the HandlerThread has prepared its looper, which happens asynchronously after
     * start(), so each use checks for null first.
     */
    private Handler handler;
    private ConnectionListener listener = null;
    protected DataCallback dataCallback = null;
    /**
     * 23 bytes is the BLE default ATT MTU; onDeviceReady requests this value only when it is at
     * least 23.
     */
    private int mtu = 23;
    private CommandBuilder packetBuilder;
    private BluetoothStateReceiver stateReceiver;
    private Context context;
    protected boolean autoConnect = false;
    protected Long scanServiceId;
    protected UUID serviceUuid;
    protected UUID writeUuid;
    protected UUID notifyUuid;

    private BleApiClient(Context context, int rssiInterval, byte[] key, long scanServiceId,
                          UUID serviceUuid, UUID writeUuid, UUID notifyUuid,
                          ConnectionListener listener, DataCallback dataCallback,
                          int mtu, boolean autoConnect) {
        this.rssiInterval = rssiInterval;
        this.key = key;
        this.scanServiceId = scanServiceId;

        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
        this.listener = listener;
        this.dataCallback = dataCallback;
        this.autoConnect = autoConnect;
        this.mtu = mtu;
        // onLooperPrepared runs on the new thread, so an RSSI event that arrives before it finds
        // handler null and schedules nothing.
        HandlerThread handlerThread = new HandlerThread("") {
            @Override
            protected void onLooperPrepared() {
                handler = new Handler(getLooper());
            }
        };
        handlerThread.start();
    }

    private void registerStateReceiver(Context context) {
        if (context == null)
            return;
        // Kept so release() can unregister; with a null context this is never reached, and
        // release() then skips unregistering.
        this.context = context;
        if (stateReceiver == null)
            stateReceiver = new BluetoothStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, and release() unregisters from that same context.
        context.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    private BleCallback gattCallback = new BleCallback() {
        @Override
        public void onDeviceScanned(BluetoothDevice device, String name, int bondState) {
            // Each scanned device reaches the listener through onError, with the name as message
            // and bondState as errorCode.
            if (listener != null)
                listener.onError(device, name, bondState);
        }

        @Override
        public void onGattConnected(BluetoothGatt gatt, BluetoothDevice device) {
            // Clears any queued read before the first one, so a new connection starts a single
            // poll chain.
            if (rssiInterval > 0 && gatt != null) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                gatt.readRemoteRssi();
            }
            if (listener != null)
                listener.onConnect(device);
        }

        @Override
        public void onGattDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
            if (listener != null)
                listener.onDisConnect(device);
            // Drops a pending RSSI read so none runs against the link after it ended.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {
            if (listener != null)
                listener.onReadRemoteRssi(rssi);
            // poll the RSSI again after the configured interval
            if (handler != null && rssiInterval > 0) {
                // Replacing the pending read keeps one chain alive. With rssiInterval 2000, the
                // next read runs about 2000 ms after each result; an extra result only moves that
                // time instead of adding a second poll.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.readRemoteRssi();
                    }
                }, rssiInterval);
            }
        }

        @Override
        public void onDeviceBonding(BluetoothDevice device) {
            // pass
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {
            // pass
        }

        @Override
        public void onDeviceLost(BluetoothDevice device) {
            // pass
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            // pass
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            // pass
        }

        @Override
        public boolean shouldConnect(BluetoothDevice device) {
            return false;
        }

        @Override
        public void onBondNone(BluetoothDevice device) {
            // pass
        }

        @Override
        public void onDeviceReady(BluetoothDevice device) {
            // With the builder's default of 23 this always runs; a smaller value skips the
            // request.
            if (mtu >= 23)
                requestMtu(mtu);
            if (listener != null)
                listener.onDeviceReady(device);
        }

        @Override
        public void onDeviceBondChanged(BluetoothDevice device, boolean isBonded) {
            // pass
        }

        @Override
        public void onDeviceStatusChanged(BluetoothDevice device, int status) {
            // pass
        }
    };

    private boolean requestMtu(int mtu) {
        if (protocol != null)
            return protocol.requestMtu(mtu);
        return false;
    }

    /**
     * 蓝牙适配器状态变化
     */
    public void notifyAdapterState(int state) {
        if (listener != null)
            listener.onBleAdapterStateChanged(state);
    }

    /**
     * The cast keeps the low 8 bits of cmd, so 300 is sent as 44; the type byte is the same for
     * every sound.
     */
    public void playSound(int cmd, ResponseCallback callback) {
        byte[] cmdBytes = packetBuilder.encode((byte) 40, new byte[]{(byte) cmd});
        protocol.sendCommand(cmdBytes, callback);
    }

    public void findCar(ResponseCallback callback) {
        // Same type byte as playSound, with payload 0x05 and a third argument handed to encode.
        byte[] cmdBytes = packetBuilder.encode((byte) 40, new byte[]{0x05}, (byte) 0x14);
        protocol.sendCommand(cmdBytes, callback);
    }

    public void startScan(String name) {
        protocol.connect(name);
    }

    public void release(boolean stopScan) {
        protocol.close(stopScan);
        // Pending posts are removed before the looper quits, so no queued RSSI read outlives the
        // client; the handler thread ends with the quit.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so release() is meant to be called once.
        if (stateReceiver != null && context != null) context.getApplicationContext().unregisterReceiver(stateReceiver);
    }

    public void openBatteryBox(boolean showToast, ResponseCallback callback) {
        byte[] cmdBytes = packetBuilder.encode((byte) 0x20, new byte[]{});
        protocol.sendCommand(cmdBytes, callback);
    }

    public void setDefend(boolean open, DelayParam delay, ResponseCallback callback) {
        // A null delay passes null as encode's third argument; otherwise the delay's two
        // big-endian bytes go there.
        byte[] cmdBytes = packetBuilder.encode((byte) 0x20, new byte[]{}, delay != null ? delay.getData() : null);
        protocol.sendCommand(cmdBytes, callback);
    }

    /**
     * The only way to create a client, since the constructor is private; fields without a
     * with-method keep the defaults shown here.
     */
    public static final class ConnectionBuilder {
        private int scanTimeout = 30;
        private ConnectionListener listener = null;
        private byte[] key = emptyBytes;
        private Long scanServiceId = 0x5841L;
        private UUID serviceUuid = defaultServiceUuid;
        private UUID writeUuid = defaultWriteUuid;
        private UUID notifyUuid = defaultNotifyUuid;
        private boolean autoConnect = false;
        private DataCallback dataCallback = null;
        private int rssiInterval = 0;
        private int mtu = 23;
        private Context context;

        public ConnectionBuilder(Context context) {
            this.context = context;
        }

        public ConnectionBuilder withListener(ConnectionListener listener) {
            this.listener = listener;
            return this;
        }

        public ConnectionBuilder withDataCallback(DataCallback dataCallback) {
            this.dataCallback = dataCallback;
            return this;
        }

        public BleApiClient build() {
            // Order matters: protocol needs the finished client, packetBuilder needs client.key,
            // and the receiver is registered last, once the client is complete.
            BleApiClient client = new BleApiClient(context, rssiInterval, key, scanServiceId, serviceUuid, writeUuid, notifyUuid, listener, dataCallback, mtu, autoConnect);
            client.protocol = new BleManager(context, client);
            client.protocol.setCallback(client.gattCallback);
            client.packetBuilder = new CommandBuilder(client.key);
            //监听蓝牙状态
            client.registerStateReceiver(context);
            return client;
        }

    }

    public void disconnect() {
        protocol.disconnect();
    }

    public void stopScan() {
        protocol.stopScan();
    }

    public boolean isBluetoothEnabled() {
        return protocol.isBluetoothEnabled();
    }

    public void setLockState(boolean lock, ResponseCallback callback) {
        // lock true sends 0 and false sends 1.
        byte cmd = lock ? (byte) 0 : (byte) 1;
        byte[] cmdBytes = packetBuilder.encode((byte) 0x24, new byte[]{cmd});
        protocol.sendCommand(cmdBytes, callback);
    }

    public void getGpsInfo(ResponseCallback callback) {
        byte[] cmdBytes = packetBuilder.encode((byte) 0x32, new byte[]{});
        protocol.sendCommand(cmdBytes, callback);
    }

    public void getDeviceStatus(ResponseCallback callback) {
        byte[] cmdBytes = packetBuilder.encode((byte) 0x21, new byte[]{});
        protocol.sendCommand(cmdBytes, callback);
    }

    public void getDeviceInfo(ResponseCallback callback) {
        byte[] cmdBytes = packetBuilder.encode((byte) 0x41, new byte[]{});
        protocol.sendCommand(cmdBytes, callback);
    }

    /**
     * Keys 10 to 13 equal BluetoothAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON and
     * STATE_TURNING_OFF, matching the text stored for them.
     */
    static private SparseArrayCompat<String> errorMessages = new SparseArrayCompat<>();

    static {
        errorMessages.put(10, "适配器已关闭");
        errorMessages.put(11, "适配器打开中");
        errorMessages.put(12, "适配器已打开");
        errorMessages.put(13, "适配器关闭中");
        errorMessages.put(14, "");
        errorMessages.put(15, "");
        errorMessages.put(16, "");
    }
}
