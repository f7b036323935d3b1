/*
 * Bridges Weex JavaScript calls to Android Bluetooth LE: pages open the adapter, scan for devices,
 * connect to one device through a bound BluetoothLeService, then read services and
 * characteristics, write values and receive notifications. openBluetoothAdapter requests
 * permissions, obtains the adapter and registers mGattUpdateReceiver.
 * startBluetoothDevicesDiscovery feeds scan results through BleScanCallback to the
 * onBluetoothDeviceFound callback. createBLEConnection binds the service, and mServiceConnection
 * starts the connection once the binder arrives. GATT events come back as broadcasts that the
 * receiver forwards to callbacks stored by the on* methods. The adapter, service reference, device
 * address and callback fields are shared by all these paths, so the adapter must be opened before
 * discovery or close, and a connection made before the service, characteristic and write calls.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TargetApi only silences lint for calls above the minimum SDK; isSupportBle still checks the
 * running SDK level itself.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WXBluetoothModule extends WXModule {
    private Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set from the return of startLeScan and cleared by stopBluetoothDevicesDiscovery; while true,
     * getBLEDeviceServices defers its answer and getBLEDeviceCharacteristics reports not
     * connected.
     */
    private boolean mScanning = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every GATT operation checks
     * it for null before use.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mConnectBleName;
    private String mDeviceAddress;
    /**
     * Answered once by onServiceConnected, not by createBLEConnection itself.
     */
    private JSCallback mCreateConnectionCallback;
    /**
     * Built during construction, so the receiver always listens for the four service actions plus
     * adapter state changes.
     */
    private IntentFilter intentFilter = makeGattUpdateIntentFilter();
    /**
     * Written by the receiver's connect and disconnect branches, by onServiceDisconnected and by
     * closeBluetoothAdapter; isBluetoothConnected only reads it.
     */
    private boolean isConnected = false;
    /**
     * Records whether bindService succeeded, so closeBLEConnection unbinds only a live binding.
     */
    private boolean mServiceBound = false;
    private BleScanCallback scanCallback;
    /**
     * Held so onActivityResult can answer the enable prompt that openBluetoothAdapter launched.
     */
    private JSCallback openBleGrantedCallback;
    private final static int REQUEST_ENABLE_BT = 1000;
    private final static String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    /**
     * Fed by the data-available broadcast through invokeAndKeepAlive, so it can fire many times.
     */
    private JSCallback notifyCharacteristicValueCallback;

    private JSCallback connectionStateChangeCallback;
    private JSCallback characteristicValueChangeCallback;
    private JSCallback onBluetoothDeviceFoundCallBack;
    private JSCallback onBluetoothAdapterChangeCallback;
    private JSCallback onServiceFoundCallback;

    @JSMethod
    public void isSupportBle(final JSCallback callback) {
        // Both the SDK level and the FEATURE_BLUETOOTH_LE system feature must hold; the page
        // receives {issupport: true|false}.
        boolean support = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mWXSDKInstance.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        HashMap<String, Object> events = new HashMap<>();
        events.put("issupport", support);
        if (callback != null) {
            callback.invoke(events);
        }
    }


    @JSMethod
    public void createBLEConnection(String deviceId, final JSCallback callback) {
        ensureContext();

        if (!TextUtils.isEmpty(deviceId)) {
            mDeviceAddress = deviceId;
            Intent intent = new Intent(mContext, BluetoothLeService.class);
            mServiceBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        mCreateConnectionCallback = callback;
    }

    @JSMethod
    public void closeBLEConnection(String deviceId, final JSCallback callback) {
        HashMap<String, String> events = new HashMap<>();
        HashMap<String, String> data = new HashMap<>();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            data.put("success", "result:ok");
            data.put("deviceId", mDeviceAddress);
        } else {
            data.put("fail", "device not found");
        }

        ensureContext();
        if (mContext != null && mServiceBound) {
            // Only a binding made by createBLEConnection is released: unbindService throws
            // IllegalArgumentException for a connection that is not bound.
            mContext.unbindService(mServiceConnection);
            mServiceBound = false;
        }
        if (callback != null) {
            events.put("result", data.toString());
            callback.invoke(events);
        }
    }


    @JSMethod
    public void getConnectedBluetoothDevices(final JSCallback callback) {
        final BluetoothManager bluetoothManager = (BluetoothManager) mWXSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        HashMap<String, String> map = new HashMap<>();
        String msg;
        if (bluetoothManager != null) {

            List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            JSONArray devices = new JSONArray();

            for (BluetoothDevice d : connectedDevices) {
                if (d == null) continue;
                devices.add(toJsonString(d));
            }

            map.put("result", devices.toString());
            msg = "result:ok";
        } else {
            map.put("result", "{}");
            msg = "can't get ble manager";
        }
        map.put("errMsg", msg);
        if (callback != null) {
            callback.invoke(map);
        }
    }

    @JSMethod
    public void getBLEDeviceServices(String deviceId, final JSCallback callback) {

        HashMap<String, String> map = new HashMap<>();

        if (mBluetoothAdapter == null || mBluetoothAdapter.isDiscovering() || mScanning || mBluetoothLeService == null) {
            onServiceFoundCallback = callback;
        } else {
            List<BluetoothGattService> services = mBluetoothLeService.getGattServices();
            JSONArray serv = new JSONArray();
            for (BluetoothGattService entry : services) {
                if (entry == null) continue;
                serv.add(toJsonString(entry));
            }
            map.put("services", serv.toString());
            map.put("serviceId", mDeviceAddress);
            if (callback != null) {
                callback.invoke(map);
            }
        }

    }


    @JSMethod
    public void getBLEDeviceCharacteristics(String service, final JSCallback callback) {
        HashMap<String, String> chara = new HashMap<>();
        HashMap<String, String> p = new HashMap<>();
        String msg;
        if (mBluetoothAdapter == null || mBluetoothAdapter.isDiscovering() || mScanning || mBluetoothLeService == null) {
            msg = "device not connect";
            p.put("fail", msg);
        } else {
            if (!TextUtils.isEmpty(service)) {


                List<BluetoothGattCharacteristic> characteristics = mBluetoothLeService.getServiceCharacteristics(service);
                if (characteristics == null) {
                    p.put("fail", "not found service");
                } else {
                    JSONArray serv = new JSONArray();
                    for (BluetoothGattCharacteristic entry : characteristics) {
                        if (entry == null) continue;
                        serv.add(toJsonString(entry));
                    }
                    p.put("characteristics", serv.toString());
                    p.put("errMsg", "result:ok");
                }
            } else {
                msg = "service can't be null";
                p.put("fail", msg);
            }
        }
        chara.put("result", p.toString());

        chara.put("deviceId", mDeviceAddress);
        chara.put("serviceId", service);

        if (callback != null) {
            callback.invoke(chara);
        }

    }


    /**
     * Call only after openBluetoothAdapter. unregisterReceiver throws IllegalArgumentException if
     * the receiver is not registered, and mContext is set only by open or by ensureContext.
     */
    @JSMethod
    public void closeBluetoothAdapter(final JSCallback callback) {
        // Discovery is cancelled before the receiver goes, because after this call the adapter
        // reference is dropped.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mContext.getApplicationContext().unregisterReceiver(mGattUpdateReceiver);
        // With the adapter cleared, later calls report it as uninitialized, and onActivityDestroy
        // skips a second unregister.
        mBluetoothAdapter = null;
        if (callback != null) {
            isConnected = false;
            Map<String, String> map = new HashMap<>();
            map.put("result", "success");
            map.put("errorCode", "0");
            callback.invoke(map);
        }
    }


    @JSMethod
    public void notifyBLECharacteristicValueChange(String deviceId, String serviceId, String characteristicId, boolean state, JSCallback callback) {

        HashMap<String, String> map = new HashMap<>();
        String msg;
        if (mBluetoothLeService == null) {
            msg = "ble not connected";
            map.put("fail", msg);
        } else {
            BluetoothGattService bluetoothService = mBluetoothLeService.getServiceByUuid(serviceId);
            String type = "success";
            if (bluetoothService == null) {
                type = "fail";
                msg = "not found service";
            } else {
                // UUID.fromString throws IllegalArgumentException for a malformed
                // characteristicId, and that exception leaves the method before the callback is
                // invoked.
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(UUID.fromString(characteristicId));

                if (characteristic == null) {
                    type = "fail";
                    msg = "not found characteristic";
                } else {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && state) {
                        mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                    } else {
                        mBluetoothLeService.setCharacteristicNotification(characteristic, false);
                    }
                    msg = "result:ok";
                }

            }

            map.put(type, msg);
        }
        if (callback != null) {
            callback.invokeAndKeepAlive(map);
        }
        notifyCharacteristicValueCallback = callback;


    }

    @JSMethod
    public void writeBLECharacteristicValue(String deviceId, String serviceId, String characteristicId, String value, final JSCallback callback) {
        HashMap<String, String> events = new HashMap<>();
        HashMap<String, String> map = new HashMap<>();
        String msg;
        Log.d("writeCmd", deviceId);
        Log.d("writeCmd", serviceId);
        Log.d("writeCmd", characteristicId);
        if (mBluetoothLeService == null) {
            msg = "device is not connect";
            events.put("fail", msg);
        } else {
            BluetoothGattService service = mBluetoothLeService.getServiceByUuid(serviceId);
            String type = "success";
            if (service == null) {
                type = "fail";
                msg = "not found service";
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicId));
                if (characteristic == null) {
                    type = "fail";
                    msg = "not found characteristic";
                } else {

                    // Every write is switched to no-response mode, and the type stays set on the
                    // characteristic object for later writes.
                    if (characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {

                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    }

                    // Only PROPERTY_WRITE is accepted. A characteristic that advertises only
                    // PROPERTY_WRITE_NO_RESPONSE is reported as unable to write, even though the
                    // write type above is no-response.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

                        characteristic.setValue(hex2byte(value.getBytes()));
                        mBluetoothLeService.writeCharacteristic(characteristic);
                        map.put("errMsg", "result:ok");
                        msg = map.toString();

                    } else {
                        msg = "characteristic can't write";
                        type = "fail";
                    }

                }
            }


            events.put(type, msg);

        }

        if (callback != null) {
            callback.invoke(events);
        }
    }

    @JSMethod
    public void onBLECharacteristicValueChange(final JSCallback callback) {
        characteristicValueChangeCallback = callback;
    }

    @JSMethod
    public void onBLEConnectionStateChange(final JSCallback callback) {
        connectionStateChangeCallback = callback;
    }

    @JSMethod
    public void onBluetoothAdapterStateChange(final JSCallback callback) {
        onBluetoothAdapterChangeCallback = callback;
    }

    @JSMethod
    public void onBluetoothDeviceFound(final JSCallback callback) {
        onBluetoothDeviceFoundCallBack = callback;
    }

    @JSMethod
    public void getBluetoothAdapterState(final JSCallback callback) {
        JSONObject object = new JSONObject();
        Map<String, String> events = new HashMap<>();

        try {
            object.put("discovering", mBluetoothAdapter == null ? false : mBluetoothAdapter.isDiscovering());
            object.put("available", mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
            object.put("errMsg", mBluetoothAdapter == null ? "error occurred when initialized" : "result:ok");

        } catch (JSONException e) {
            e.printStackTrace();
            events.put("fail", "exception : " + e.getMessage());
        }

        if (callback != null) {
            if (!events.containsKey("fail")) {
                events.put("success", object.toString());
            }
            callback.invoke(events);
        }


    }

    @JSMethod
    public void getBluetoothDevices(final JSCallback callback) {
        final BluetoothManager bluetoothManager = (BluetoothManager) mWXSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        HashMap<String, String> map = new HashMap<>();
        String msg;
        if (bluetoothManager != null) {
            List<BluetoothDevice> knownDevices = bluetoothManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT, new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTING});
            JSONArray devices = new JSONArray();

            for (BluetoothDevice d : knownDevices) {
                if (d == null) continue;
                devices.add(toJsonString(d));
            }

            map.put("result", devices.toString());
            msg = "result:ok";
        } else {
            map.put("result", "{}");
            msg = "can't get ble manager";
        }
        map.put("errMsg", msg);
        if (callback != null) {
            callback.invoke(map);
        }


    }

    @JSMethod
    public void isBluetoothConnected(final JSCallback callback) {
        Map<String, Object> map = new HashMap<>();
        // The flag reflects broadcasts seen only while a connection-state callback was registered,
        // so it can stay false after a real connection.
        map.put("isConnected", isConnected);
        map.put("deviceId", mDeviceAddress);
        callback.invoke(map);

    }

    @JSMethod
    public void openBluetoothAdapter(final JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Dexter.withActivity((Activity) mContext)
                .withPermissions(
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        if (null != token) {
                            // Continues the request at once instead of showing a rationale, so the
                            // system dialog appears again.
                            token.continuePermissionRequest();
                        }
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (null != report) {
                            if (report.areAllPermissionsGranted()) {
                                //权限全部通过
                                if (mBluetoothAdapter == null) {
                                    final BluetoothManager bluetoothManager = (BluetoothManager) mWXSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                                    mBluetoothAdapter = bluetoothManager.getAdapter();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        // From Android 13 a register call must state whether other
                                        // apps may send to the receiver; not exported limits it to
                                        // this app's broadcasts and the system's.
                                        mContext.getApplicationContext().registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                                    } else {
                                        mContext.getApplicationContext().registerReceiver(mGattUpdateReceiver, intentFilter);
                                    }
                                }
                                Map<String, String> map = new HashMap<>();
                                if (mBluetoothAdapter == null) {
                                    map.put("fail", "get adapter fail");
                                    if (callback != null) {
                                        callback.invoke(map);
                                    }
                                    return;
                                }
                                // A disabled adapter triggers the system enable prompt; the answer
                                // then arrives in onActivityResult with REQUEST_ENABLE_BT.
                                if (!mBluetoothAdapter.isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    ((Activity) mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                } else {
                                    map.put("success", "{\"enable\": true}");
                                    if (callback != null) {
                                        callback.invoke(map);
                                    }
                                }
                                // Stored on both branches, so any later REQUEST_ENABLE_BT result
                                // is sent to this callback.
                                openBleGrantedCallback = callback;
                            }
                        }
                    }
                })
                .check();
    }

    @JSMethod
    public void startBluetoothDevicesDiscovery(List<Object> services, final JSCallback callback) {
        String msg;
        String tag = "success";
        HashMap<String, String> maps = new HashMap<>();
        if (mBluetoothAdapter != null) {

            // One callback instance is kept and reused, because stopLeScan must receive the same
            // object that startLeScan did.
            if (scanCallback == null) {
                scanCallback = new BleScanCallback(this);
            }

            List<UUID> configService = new LinkedList<>();
            if (services != null && services.size() > 0) {
                for (String str : (List<String>) (List) services) {
                    configService.add(UUID.fromString(str));
                }
            } else {
                configService = null;
            }

            mScanning = mBluetoothAdapter.startLeScan(configService == null ? null : configService.toArray(new UUID[0]), scanCallback);
            msg = String.valueOf(mScanning);

        } else {
            msg = "adapter not initialized";
            tag = "fail";
        }
        maps.put(tag, msg);
        if (callback != null) {
            callback.invoke(maps);
        }

    }


    @JSMethod
    public void stopBluetoothDevicesDiscovery(final JSCallback callback) {

        // Stops only when this module started a scan or the adapter reports classic discovery. The
        // reply is the HashMap string form, e.g. {discovering=false, available=true}, under
        // result.
        if (mBluetoothAdapter != null && (mScanning || mBluetoothAdapter.isDiscovering())) {
            mBluetoothAdapter.stopLeScan(scanCallback);
            mScanning = false;
        }

        if (callback != null) {
            Map<String, String> states = new HashMap<>();
            HashMap<String, Object> data = new HashMap<>();
            data.put("discovering", mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering());
            data.put("available", mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
            states.put("result", data.toString());
            callback.invoke(states);

        }

    }

    @Override
    public void onActivityDestroy() {
        // The receiver registered by openBluetoothAdapter is released with the page when the page
        // never called closeBluetoothAdapter.
        if (mBluetoothAdapter != null) {
            // mContext is the one saved by openBluetoothAdapter, and a non-null adapter means the
            // receiver is still registered.
            mContext.getApplicationContext().unregisterReceiver(mGattUpdateReceiver);
            mBluetoothAdapter = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code used for the enable prompt is handled.
        if (requestCode == REQUEST_ENABLE_BT) {

            // RESULT_OK means the user allowed Bluetooth to be turned on; any other code,
            // including cancel, is reported as a refusal.
            boolean state = resultCode == Activity.RESULT_OK;

            if (openBleGrantedCallback != null) {
                HashMap<String, String> map = new HashMap<>();
                String name;
                String msg;
                if (state) {
                    name = "success";
                    msg = "{\"enable\": true}";
                } else {
                    name = "fail";
                    msg = "{\"enable\": false, \"errMsg\":\"user canceled\"}";
                }

                map.put(name, msg);
                // invoke rather than invokeAndKeepAlive, so the page's function receives only this
                // one answer.
                openBleGrantedCallback.invoke(map);
            }

        }
    }


    /**
     * Holds the module weakly, so a callback the adapter still holds does not keep the module
     * reachable; results arriving after the module is gone are dropped.
     */
    private static class BleScanCallback implements BluetoothAdapter.LeScanCallback {

        private WeakReference<WXBluetoothModule> moduleRef;

        public BleScanCallback(WXBluetoothModule m) {
            this.moduleRef = new WeakReference<>(m);
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (moduleRef == null || moduleRef.get() == null) return;
            WXBluetoothModule m = moduleRef.get();
            if (m.onBluetoothDeviceFoundCallBack != null) {
                HashMap<String, String> deviceInfo = new HashMap<>();
                deviceInfo.put("deviceId", device.getAddress());
                deviceInfo.put("name", device.getName());
                deviceInfo.put("rssi", String.valueOf(rssi));
                // The advertisement payload is reduced to the hex of its first
                // manufacturer-specific record, or null if it has none.
                deviceInfo.put("manufacturerData", parseFromBytes(scanRecord, device.getName()));
                m.onBluetoothDeviceFoundCallBack.invokeAndKeepAlive(deviceInfo);
            }
        }
    }


    /**
     * Fills mContext from the Weex instance only when no earlier call set it.
     */
    private void ensureContext() {
        if (mContext == null) {
            mContext = mWXSDKInstance.getContext();
        }
    }

    private String toJsonString(BluetoothGattService service) {
        // Builds a JSON-like text with unquoted keys and values, e.g. {uuid:<service
        // uuid>,isPrimary:true}; the flag is true only for SERVICE_TYPE_PRIMARY.
        return "{" + "uuid:" + service.getUuid() + "," + "isPrimary:" + (service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY) + "}";
    }


    private String toJsonString(BluetoothDevice device) {
        // Keys and values are not quoted, and a device with no name gives name:null in the text.
        return "{device:{name:" + device.getName() + ",deviceId:" + device.getAddress() + "}" + "}";
    }

    private String toJsonString(BluetoothGattCharacteristic characteristic) {
        return "{uuid:" + characteristic.getUuid() + "}";
    }

    /**
     * Each pair of ASCII hex characters becomes one byte, e.g. "0a1F" gives {0x0A, 0x1F}. parseInt
     * accepts either case, and a pair it cannot parse throws NumberFormatException.
     */
    private static byte[] hex2byte(byte[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("长度不是偶数");
        }
        byte[] b2 = new byte[hex.length / 2];
        for (int n = 0; n < hex.length; n += 2) {
            // The two-byte String uses the platform default charset; this is exact only for ASCII
            // hex input.
            String item = new String(hex, n, 2);
            b2[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }

    /**
     * Reads the advertisement records and returns the value of the first
     * record of type 0xFF (manufacturer specific data) as a little-endian int.
     */
    public static String parseData(byte[] bytes, String deviceName) {
        // Little-endian order makes getInt read the first data byte as the lowest byte, e.g. 05 FF
        // 01 00 00 00 gives "1 ".
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Each record needs at least its length and type bytes, so the loop stops when two or
        // fewer remain.
        while (buffer.remaining() > 2) {
            // The length byte is read signed, so a length above 127 comes out negative here.
            int length = buffer.get();
            if (length == 0) {
                break;
            }
            byte type = buffer.get();
            length--;
            byte skip = (byte) length;
            // A signed byte of -1 is type 0xFF, manufacturer-specific data; getInt needs four
            // bytes after it, or the buffer throws BufferUnderflowException.
            if (type == -1) {
                return (long) buffer.getInt() + " ";
            }
            if (skip > 0) {
                ((Buffer) buffer).position(buffer.position() + skip);
            }
        }
        return null;
    }

    /**
     * Walks the advertisement records, each laid out as length, type and data, and returns the
     * lowercase hex of the first 0xFF record's data. For example 02 01 06 03 FF 12 34 skips the
     * first record and returns "1234". Any exception, such as a length that runs past the array,
     * is caught and ends in null.
     */
    public static String parseFromBytes(byte[] bytes, String deviceName) {
        if (bytes == null) {
            return null;
        }
        int currentPos = 0;
        try {
            while (currentPos < bytes.length) {
                // length is unsigned int.
                int length = bytes[currentPos++] & 0xFF;
                // A zero length marks padding after the last record, so the scan stops there.
                if (length == 0) {
                    break;
                }
                // first byte is length, second one is data type
                length -= 1;
                int fieldName = bytes[currentPos++] & 0xFF;
                if (fieldName == 0xFF) {
                    return convertBytes(extractBytes(bytes, currentPos, length));
                }

                // Jumps over the data of a record of another type to reach the next length byte.
                currentPos += length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * arraycopy throws IndexOutOfBoundsException when pos plus len runs past src, and
     * parseFromBytes catches it.
     */
    private static byte[] extractBytes(byte[] src, int pos, int len) {
        byte b[] = new byte[len];
        System.arraycopy(src, pos, b, 0, len);
        return b;
    }

    private static String convertBytes(byte[] a) {

        String res = "";
        String str = "";

        for (int i = 0; i < a.length; i++) {
            // toHexString takes an int, so a negative byte is sign-extended, e.g. -128 gives
            // "ffffff80", which the next checks cut to "80"; 5 gives "5", padded to "05".
            str = Integer.toHexString(a[i]);
            if (str.length() == 1) {
                str = "0" + str;
            }
            if (str.length() > 2) {
                str = str.substring(str.length() - 2);
            }
            res += str;
        }
        return res;
    }

    /**
     * Turns service and adapter broadcasts into callback invocations. Every branch except
     * services-discovered uses invokeAndKeepAlive, so the stored functions keep receiving events.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.xunce.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("BLE", "connected !!!!");
                // With no state callback the branch returns before setting isConnected, so the
                // flag keeps its old value.
                if (connectionStateChangeCallback == null) return;
                isConnected = true;
                HashMap<String, String> p = new HashMap<>();
                p.put("deviceId", mDeviceAddress);
                p.put("connected", String.valueOf(true));
                connectionStateChangeCallback.invokeAndKeepAlive(p);
            } else if ("com.xunce.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (connectionStateChangeCallback == null) return;
                isConnected = false;
                HashMap<String, String> p = new HashMap<>();
                p.put("deviceId", mDeviceAddress);
                p.put("connected", String.valueOf(false));
                connectionStateChangeCallback.invokeAndKeepAlive(p);
            } else if ("com.xunce.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d("BLE", "discovered !!!!");
                // A deferred getBLEDeviceServices request is answered here once, then cleared so a
                // later discovery does not reuse it.
                if (onServiceFoundCallback != null) {
                    HashMap<String, String> map = new HashMap<>();
                    List<BluetoothGattService> services = mBluetoothLeService.getGattServices();
                    JSONArray serv = new JSONArray();
                    for (BluetoothGattService entry : services) {
                        if (entry == null) continue;
                        serv.add(toJsonString(entry));
                    }
                    map.put("services", serv.toString());
                    map.put("serviceId", mDeviceAddress);
                    onServiceFoundCallback.invoke(map);
                    onServiceFoundCallback = null;
                }
            } else if ("com.xunce.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String readData = intent.getStringExtra("com.xunce.bluetooth.le.EXTRA_DATA");
                if (readData == null) return;
                // The extra carries raw bytes inside a String; bin2hex turns them into uppercase
                // hex before delivery.
                readData = bin2hex(readData);
                Log.d("BLE", "read data : " + readData);
                HashMap<String, String> p = new HashMap<>();
                p.put("deviceId", mDeviceAddress);
                p.put("value", readData);
                // Both callbacks receive the same map when both are registered.
                if (notifyCharacteristicValueCallback != null) {
                    notifyCharacteristicValueCallback.invokeAndKeepAlive(p);
                }
                if (characteristicValueChangeCallback != null) {
                    characteristicValueChangeCallback.invokeAndKeepAlive(p);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && onBluetoothAdapterChangeCallback != null) {
                HashMap<String, Object> p = new HashMap<>();
                // ERROR is the fallback when the extra is missing, and it counts as not available.
                p.put("available", intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON);
                p.put("discovering", mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering());
                onBluetoothAdapterChangeCallback.invokeAndKeepAlive(p);
            }
        }
    };

    /**
     * Static so the field initializer can build the filter during construction; its action strings
     * must equal the ones tested in mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xunce.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.xunce.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.xunce.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.xunce.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }


    /**
     * Writes each byte of the string's ISO-8859-1 encoding (the raw bytes the service sent) as two
     * uppercase hex digits, e.g. "A" gives "41".
     */
    private static String bin2hex(String input) {
        char[] digital = "0123456789ABCDEF".toCharArray();
        StringBuffer sb = new StringBuffer("");
        byte[] bs = input.getBytes(StandardCharsets.ISO_8859_1);
        int bit;
        for (int i = 0; i < bs.length; i++) {
            // Masking before the shift drops the sign extension, e.g. byte 0xC3 gives 12 for 'C'
            // here and 3 for '3' next, so "C3".
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(digital[bit]);
            bit = bs[i] & 0x0f;
            sb.append(digital[bit]);
        }
        return sb.toString();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast requires the service's LocalBinder, so the service must run in this
            // process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // When initialize fails the method returns early, and the stored connection callback
            // is never answered.
            if (!mBluetoothLeService.initialize()) {
                return;
            }

            HashMap<String, String> events = new HashMap<>();
            String tag = "fail";
            String devId = "";
            if (mBluetoothLeService == null || TextUtils.isEmpty(mDeviceAddress)) {
                tag = "fail";
                devId = "device not found";
            } else if (mBluetoothLeService.connect(mDeviceAddress)) {
                tag = "deviceId";
                events.put("success", "result:ok");
                devId = mDeviceAddress;
            } else {
                devId = "connect init fail";
            }

            events.put(tag, devId);
            if (mCreateConnectionCallback != null) {
                mCreateConnectionCallback.invoke(events);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the service makes the GATT methods report not connected until the service
            // is bound again.
            isConnected = false;
            mBluetoothLeService = null;
        }
    };

}
