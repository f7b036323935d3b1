/*
 * Bridges a Weex JavaScript page to a Bluetooth LE vehicle client. JS calls the @JSMethod entry
 * points, which lazily build one BleApiClient with this module registered as both its connection
 * listener and its data callback. Connection, scan and RSSI events therefore come back into the
 * overridden callbacks, which answer stored JSCallbacks or fire global events. onActivityCreate
 * should run first: it builds the client, registers the adapter state receiver and starts the scan
 * thread whose handler connectToIMEI uses. onActivityDestroy releases the client, receiver and
 * thread, and later calls rebuild the client lazily.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.ebike.weex.Module.bluetoothgatt.BluetoothStateReceiver;
import com.cyvivan.sdk.BleApiClient;
import com.cyvivan.sdk.ble.model.BleResult;
import com.cyvivan.sdk.ble.model.DelayParam;
import com.cyvivan.sdk.ble.scan.ScanResult;
import com.cyvivan.sdk.callback.ConnectionListener;
import com.cyvivan.sdk.callback.DataCallback;
import com.cyvivan.sdk.callback.ResponseCallback;
import com.cyvivan.sdk.utils.BytesUtil.KalmanFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most command methods send a "result" of "success" only when the client replied with a non-null
 * BleResult whose code is 0. They send "fail" at once when no client exists yet.
 */
public class WXBluetoothToolModule extends WXModule implements ConnectionListener, DataCallback {

    /**
     * Must match the request code checked in onActivityResult, so that only the enable-Bluetooth
     * dialog started by openBluetoothAdapter reaches its callback.
     */
    public static final int REQUEST_CODE = 20018;
    /**
     * Null until initApiClient runs and set back to null in onActivityDestroy, so every command
     * method checks it before use.
     */
    private BleApiClient apiClient;
    /**
     * Cached connection flag that isBLEConnected reports. It is set by onConnect and by
     * onDeviceReady (only when a connect callback is pending), and cleared by disconnects, errors,
     * release calls and a missing adapter.
     */
    private boolean isConnect = false;
    private BluetoothStateReceiver mReceiver;
    /**
     * The three keys below are global event names. The set...Listener methods append JS tags to
     * them, so the listeners must be set before the events fire.
     */
    private String mDisconnectKey = "bluetoothDisconnect";
    private String mStateChangeKey = "bluetoothStateUpdate_";
    private String mRssiChangeKey = "bluetoothRSSI_";
    /**
     * One-shot callback for connectToIMEI. The first of onDeviceReady, onDisConnect or onError
     * answers it and clears it.
     */
    private JSCallback onDeviceReadyCallback;
    /**
     * Set by openBluetoothAdapter and invoked with invokeAndKeepAlive, so the same JS function
     * receives the adapter "open"/"close" state and later the "ready" state.
     */
    private JSCallback openAndConnectCallback;
    private JSCallback mJsScanCallback = null;
    /**
     * Assigned on the "blescan" thread once its looper is prepared, so it can still be null just
     * after onActivityCreate returns.
     */
    private Handler mScanHandler;
    private HandlerThread mScanThread;

    @JSMethod
    public void bluetoothRelease() {
        Log.e("bleTool", "bluetoothRelease called");
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient.stopScan();
        }
        mJsScanCallback = null;
        onDeviceReadyCallback = null;
        isConnect = false;
    }

    @Override
    public void onBleAdapterStateChanged(int state) {

    }

    @Override
    public void onConnect(BluetoothDevice device) {
        isConnect = true;
        Log.e("bleTool", "connect Called");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        if (onDeviceReadyCallback != null) {
            isConnect = true;
            HashMap<String, Object> result = new HashMap<>(1);
            result.put("result", "success");
            onDeviceReadyCallback.invoke(result);
            onDeviceReadyCallback = null;
        }
        if (openAndConnectCallback != null) {
            HashMap<String, Object> result = new HashMap<>(1);
            result.put("state", "ready");
            openAndConnectCallback.invokeAndKeepAlive(result);
            openAndConnectCallback = null;
        }
        Log.e("bleTool", "ready Called");
    }

    @Override
    public void onDisConnect(BluetoothDevice device) {
        isConnect = false;
        kalmanP = -1;
        kalmanRssi = 0;
        mWXSDKInstance.fireGlobalEventCallback(mDisconnectKey, null);
        Log.e("bleTool", "disconnect Called");
        if (onDeviceReadyCallback != null) {
            HashMap<String, Object> result = new HashMap<>(1);
            result.put("result", "fail");
            onDeviceReadyCallback.invoke(result);
            onDeviceReadyCallback = null;
        }
    }

    @Override
    public void onError(BluetoothDevice device, final String message, final int what) {
        Log.e("bleTool", "onError Called status : " + what);
        if (onDeviceReadyCallback != null) {
            isConnect = false;
            HashMap<String, Object> result = new HashMap<>(1);
            result.put("result", "fail");
            onDeviceReadyCallback.invoke(result);
            onDeviceReadyCallback = null;
        }
    }

    @Override
    public void onReadRemoteRssi(int rssi) {
        Log.d("read Rssi : ", " " + rssi);
        HashMap<String, Object> result = new HashMap<>();

        // kalmanP at -1 and kalmanRssi at 0 mark that no connected reading has been filtered yet.
        // The first reading seeds the estimate, and the error starts at 10. A true filtered value
        // of exactly 0 would also reseed. onDisConnect sets both back for the next connection.
        if (kalmanP == -1) {
            kalmanP = 10;
        }
        if (kalmanRssi == 0) {
            kalmanRssi = rssi;
        }
        // A new filter is built per reading from the stored error and estimate, so the fields
        // alone carry the filter state between calls.
        KalmanFilter filter = new KalmanFilter(kalmanP, 9, 100, kalmanRssi);
        kalmanRssi = filter.update(rssi);
        kalmanP = filter.getErrorCovariance();

        // The cast truncates toward zero, e.g. an estimate of -63.7 is sent as -63.
        result.put("rssi", (int) kalmanRssi);

        result.put("result", "success");
        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback(mRssiChangeKey, result);
        }
    }

    private double kalmanP = -1;
    private double kalmanRssi = 0;
    /**
     * Per-device scan filter state keyed by the reversed-address deviceId. first holds the error
     * covariance and second the estimate from the last update.
     */
    private HashMap<String, Pair<Double, Double>> mRssiMap = new HashMap<>();

    @Override
    public void onResult(ScanResult result) {
        Log.e("bleTool", "scan result");
        HashMap<String, Object> data = new HashMap<>();
        String name = convertAddrToImei(result.getDevice().getAddress());
        data.put("deviceId", name);

        // A device seen for the first time starts with error 10 and its own reading as the
        // estimate. Later hits continue from the values stored in mRssiMap.
        double lastError = 10;
        double lastEstimate = result.getRssi();

        if (mRssiMap.containsKey(name)) {
            Pair<Double, Double> value = mRssiMap.get(name);
            lastError = value.first;
            lastEstimate = value.second;
        }
        KalmanFilter filter = new KalmanFilter(lastError, 9, 100, lastEstimate);
        double rssi = filter.update(result.getRssi());
        double p = filter.getErrorCovariance();
        mRssiMap.put(name, new Pair<>(p, rssi));

        data.put("rssi", (int) rssi);


        HashMap<String, Object> retResult = new HashMap<>();
        retResult.put("result", "success");
        retResult.put("data", data);
        if (mJsScanCallback != null) {
            // invokeAndKeepAlive lets one JS callback receive every scan hit until stopScan or a
            // release call clears it.
            mJsScanCallback.invokeAndKeepAlive(retResult);
        }
        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback(mRssiChangeKey, retResult);
        }
    }

    @JSMethod
    public void startDiscoverToPeripherals(final JSCallback jsCallback) {
        Log.e("bleTool", "start discovery");
        if (apiClient == null) {
            initApiClient(mWXSDKInstance.getContext());
        }
        mJsScanCallback = jsCallback;
        apiClient.startScan("");
    }

    // Joins the colon-separated address parts in reverse order
    public String convertAddrToImei(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        List<String> str = Arrays.asList(address.split(":"));
        Collections.reverse(str);
        StringBuilder sb = new StringBuilder();
        for (String s : str) {
            sb.append(s);
        }
        return sb.toString();
    }


    @JSMethod
    public void disconnectBluetooth() {
        Log.e("bleTool", "disconnectBluetooth called");
        if (apiClient != null) {
            apiClient.disconnect();
        }

        onDeviceReadyCallback = null;
        isConnect = false;
    }


    @JSMethod
    public void lockOn(final JSCallback callback) {
        Log.e("bleTool", "lock on ");
        final HashMap<String, Object> result = new HashMap<>();
        if (apiClient != null) {
            apiClient.setLockState(false, new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }

    }

    @JSMethod
    public void lockOff(int lockTime, final JSCallback callback) {
        Log.e("bleTool", "lock off ");
        final HashMap<String, Object> result = new HashMap<>();
        if (apiClient != null) {
            apiClient.setDefend(true, new DelayParam(lockTime), new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }

    }

    @JSMethod
    public void connectToIMEI(final String IMEI, final JSCallback jsCallback) {
        if (apiClient == null) {
            Context context = mWXSDKInstance.getContext();
            // With no usable context the method returns without answering jsCallback, so JS gets
            // no result for this call.
            if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
                return;
            }
            initApiClient(context);
        }
        this.onDeviceReadyCallback = jsCallback;
        Log.e("bleTool", "connect to : " + IMEI);
        if (apiClient != null) {
            if (mScanHandler != null) {
                // Removing pending runnables first means that, when several connect calls come in
                // quickly, only the latest queued scan runs on the scan thread.
                mScanHandler.removeCallbacksAndMessages(null);
                mScanHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        apiClient.startScan(IMEI);
                    }
                });
            } else {
                // Falls back to scanning on the caller's thread when the scan thread's handler is
                // not ready yet or onActivityCreate never ran.
                apiClient.startScan(IMEI);
            }
        } else {
            // Reached only if initApiClient did not produce a client. The request fails at once
            // and the one-shot callback is cleared.
            final HashMap<String, Object> result = new HashMap<>(1);
            result.put("result", "fail");
            if (jsCallback != null) {
                jsCallback.invoke(result);
                onDeviceReadyCallback = null;
            }
            isConnect = false;
        }

    }

    @JSMethod
    public void findCar(final JSCallback callback) {
        final HashMap<String, Object> result = new HashMap<>();
        if (apiClient != null) {
            apiClient.findCar(new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }

    }

    @JSMethod
    public void getBluetoothState(final JSCallback callback) {
        HashMap<String, Object> result = new HashMap<>();
        Log.e("bleTool", "bluetooth state");
        initApiClient(mWXSDKInstance.getContext());
        if (apiClient != null) {
            result.put("state", apiClient.isBluetoothEnabled() ? "on" : "off");
            Log.e("bleTool", (String) result.get("state"));
        } else {
            result.put("state", "off");
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @JSMethod
    public void isBLEConnected(JSCallback callback) {
        if (callback != null) {
            HashMap<String, Object> result = new HashMap<>(1);
            result.put("result", isConnect ? "success" : "fail");
            callback.invoke(result);
        }
    }


    @JSMethod
    public void getGpsInfo(final JSCallback callback) {
        final HashMap<String, Object> result = new HashMap<>();

        if (apiClient != null) {
            apiClient.getGpsInfo(new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    Log.d("lownet", "getGpsInfo response：" + ((bleResult == null) ? "" : bleResult.toString()));
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    HashMap<String, Object> data = new HashMap<>();

                    if (bleResult != null && !TextUtils.isEmpty(bleResult.data)) {
                        try {
                            JSONObject object = new JSONObject(bleResult.data);
                            // optString yields an empty string for missing keys, so absent fields
                            // reach JS as "" rather than failing the parse.
                            data.put("timestamp", object.optString("timestamp"));
                            data.put("longitude", object.optString("longitude"));
                            data.put("latitude", object.optString("latitude"));
                            data.put("speed", object.optString("speed"));
                            data.put("course", object.optString("course"));
                            result.put("data", data);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("lownet", "getGpsInfo exception：" + e.toString());
                            result.put("data", null);
                        }
                    }

                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }

    }

    @JSMethod
    public void getDeviceStatus(final JSCallback callback) {
        final HashMap<String, Object> result = new HashMap<>();
        if (apiClient != null) {
            apiClient.getDeviceStatus(new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    @JSMethod
    public void getDeviceInfo(final JSCallback callback) {
        final HashMap<String, Object> result = new HashMap<>();
        if (apiClient != null) {
            apiClient.getDeviceInfo(new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    Log.d("lownet", "getDeviceInfo response：" + ((bleResult == null) ? "" : bleResult.toString()));
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    HashMap<String, Object> data = new HashMap<>();

                    if (bleResult != null && !TextUtils.isEmpty(bleResult.data) && bleResult.code == 0) {
                        try {
                            JSONObject object = new JSONObject(bleResult.data);
                            // The opt getters fill in defaults for missing keys: 0 for optInt, NaN
                            // for optDouble and false for optBoolean, so a sparse reply still
                            // yields every key.
                            data.put("event", object.optInt("event"));
                            data.put("gsm", object.optDouble("gsm"));
                            data.put("voltage", object.optInt("voltage"));
                            data.put("GPSMajorVsn", object.optDouble("GPSMajorVsn"));
                            data.put("GPSManorVsn", object.optDouble("GPSManorVsn"));
                            data.put("GPSMicroVsn", object.optDouble("GPSMicroVsn"));
                            data.put("BLEMajorVsn", object.optDouble("BLEMajorVsn"));
                            data.put("BLEManorVsn", object.optDouble("BLEManorVsn"));
                            data.put("BLEMicroVsn", object.optDouble("BLEMicroVsn"));
                            data.put("timestamp", object.optInt("timestamp"));
                            data.put("longitude", object.optDouble("longitude"));
                            data.put("latitude", object.optDouble("latitude"));
                            data.put("speed", object.optDouble("speed"));
                            data.put("course", object.optInt("course"));
                            data.put("hdop", object.optInt("hdop"));
                            data.put("satellite", object.optDouble("satellite"));
                            data.put("totalMiles", object.optInt("totalMiles"));
                            data.put("defend", object.optBoolean("defend"));
                            data.put("acc", object.optBoolean("acc"));
                            data.put("wheelLock", object.optBoolean("wheelLock"));
                            data.put("seatLock", object.optBoolean("seatLock"));
                            data.put("powerExist", object.optBoolean("powerExist"));
                            data.put("fastGPS", object.optBoolean("fastGPS"));
                            data.put("moving", object.optBoolean("moving"));
                            data.put("wheelSpin", object.optBoolean("wheelSpin"));
                            data.put("ecoMode", object.optBoolean("ecoMode"));
                            data.put("sleepMode", object.optBoolean("sleepMode"));
                            data.put("moveAlarmOn", object.optBoolean("moveAlarmOn"));
                            data.put("overSpeedOn", object.optBoolean("overSpeedOn"));
                            data.put("gpsUnFixed", object.optBoolean("gpsUnFixed"));
                            data.put("gyroFixed", object.optBoolean("gyroFixed"));
                            data.put("fenceEnable", object.optBoolean("fenceEnable"));
                            data.put("outofServAera", object.optBoolean("outofServAera"));
                            result.put("data", data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("lownet", "getDeviceInfo exception：" + e.toString());
                            result.put("data", null);
                        }
                    }

                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }

    }

    @JSMethod
    public void playSound(String string, final JSCallback callback) {
        final HashMap<String, Object> result = new HashMap<>();
        if (apiClient != null) {
            apiClient.playSound(Integer.decode(string), new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    @JSMethod
    public void setDefend(final boolean open, int delay, final JSCallback callback) {
        final HashMap<String, Object> result = new HashMap<>();
        if (apiClient != null) {
            apiClient.setDefend(open, new DelayParam(delay), new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    @JSMethod
    public void openBatBox(final JSCallback callback) {
        final HashMap<String, Object> result = new HashMap<>();
        if (apiClient != null) {
            // Always passes true, so this module only sends the open request.
            apiClient.openBatteryBox(true, new ResponseCallback() {
                @Override
                public void onResponse(BleResult bleResult) {
                    result.put("result", (bleResult != null && bleResult.code == 0) ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            });
        } else {
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    @JSMethod
    public void kalmanRemoveForKey(String key) {
        if (mRssiMap != null && !TextUtils.isEmpty(key)) {
            mRssiMap.remove(key);
        }
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Context context = mWXSDKInstance.getContext();
        initApiClient(context);
        Log.e("bleTool", "onCreate Called");
        if (context instanceof Activity) {
            // The receiver gets this module, so adapter state changes can be routed back to it,
            // for example through getStateChangeKey.
            mReceiver = new BluetoothStateReceiver(this);
            IntentFilter bluetoothFilter = new IntentFilter();
            // 添加动作，监听蓝牙状态
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, bluetoothFilter);
        }
        if (mScanThread == null) {
            // The handler is made inside onLooperPrepared because the looper exists only once the
            // thread has started. That is why mScanHandler is set later than this call.
            mScanThread = new HandlerThread("blescan") {
                @Override
                protected void onLooperPrepared() {
                    super.onLooperPrepared();
                    mScanHandler = new Handler(getLooper());
                }
            };
            mScanThread.start();
        }
    }

    public void initApiClient(Context context) {
        // Guarded so repeated calls keep the same client and its registered listener and data
        // callback.
        if (apiClient == null) {
            BleApiClient.ConnectionBuilder builder = new BleApiClient.ConnectionBuilder(context);
            builder.withListener(WXBluetoothToolModule.this);
            builder.withDataCallback(WXBluetoothToolModule.this);
            apiClient = builder.build();
        }
    }

    @Override
    public void onActivityDestroy() {
        Log.e("bleTool", "onActivityDestroy called");
        mJsScanCallback = null;
        if (apiClient != null) {
            apiClient.release(true);
            apiClient = null;
        }
        if (mWXSDKInstance != null && mReceiver != null) {
            try {
                // Unregistering is wrapped because it throws when the receiver is not registered,
                // for example when the context was not an Activity at create time.
                mWXSDKInstance.getContext().unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mScanHandler != null) {
            // Pending scan runnables are dropped before the thread quits, so a queued startScan
            // does not run after release.
            mScanHandler.removeCallbacksAndMessages(null);
        }
        if (mScanThread != null) {
            mScanThread.quitSafely();
        }
        super.onActivityDestroy();
    }

    @JSMethod
    public void openBluetoothAdapter(final JSCallback callback) {
        openAndConnectCallback = callback;
        // When no adapter exists, or it is already on, control falls to the else branch and
        // reports "close" or "open" without showing the system dialog.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableBtIntent, REQUEST_CODE);
        } else {
            // A missing adapter forces the connection flag off. An adapter that is already on
            // leaves it unchanged.
            isConnect = isConnect && adapter != null;
            if (openAndConnectCallback != null) {
                HashMap<String, Object> result = new HashMap<>(1);
                result.put("state", adapter != null ? "open" : "close");
                openAndConnectCallback.invokeAndKeepAlive(result);
            }
        }
    }

    @JSMethod
    public void stopScan() {
        Log.e("bleTool", "stopScan called");
        if (apiClient != null) {
            apiClient.stopScan();
        }
        mJsScanCallback = null;
    }

    /**
     * @see {@link android.app.Activity#onActivityResult(int, int, Intent)}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than canceled or OK still invoke the callback, but with an empty map.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (openAndConnectCallback != null) {
                Log.d("lownet", "resultCode：" + resultCode + "---data：" + ((data == null) ? "data is null" : data.toString()));
                HashMap<String, Object> result = new HashMap<>(1);
                if (resultCode == Activity.RESULT_CANCELED) {
                    result.put("state", "close");
                } else if (resultCode == Activity.RESULT_OK) {
                    result.put("state", "open");
                }
                // The callback is kept and not cleared here, so a later onDeviceReady can still
                // send "ready" to it.
                openAndConnectCallback.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * Returns the key with any tags appended by setupdateStateListener.
     */
    public String getStateChangeKey() {
        return mStateChangeKey;
    }

    @JSMethod
    public void setDisconnectListener(String tag) {
        Log.e("bleTool", "setDisconnectListener");
        // Each call appends again instead of replacing. With tag "A" called twice, the key becomes
        // "bluetoothDisconnectAA".
        mDisconnectKey = mDisconnectKey.concat(tag);
    }

    @JSMethod
    public void setupdateStateListener(String tag) {
        Log.e("bleTool", "setupdateStateListener");
        // Appends like the other listener setters, e.g. tag "x" gives "bluetoothStateUpdate_x".
        mStateChangeKey = mStateChangeKey.concat(tag);
    }

    @JSMethod
    public void setBluetoothRSSI(String tag) {
        // Both onReadRemoteRssi and onResult fire under this key, so one JS listener receives both
        // payload shapes.
        mRssiChangeKey = mRssiChangeKey + tag;
    }

}
