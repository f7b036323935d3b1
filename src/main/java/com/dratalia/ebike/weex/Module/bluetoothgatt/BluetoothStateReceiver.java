/*
 * Forwards Bluetooth adapter on/off changes to Weex JavaScript. When the adapter state broadcast
 * reports STATE_OFF or STATE_ON, it fires the module's global event, keyed by getStateChangeKey,
 * with a map whose "state" entry is "off" or "on". Intermediate states such as turning on or
 * turning off are ignored.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dratalia.ebike.weex.Module.WXBluetoothToolModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Held weakly so a registered receiver does not keep the module alive. Once the module is
     * collected, broadcasts are dropped.
     */
    private WeakReference<WXBluetoothToolModule> moduleRef;

    public BluetoothStateReceiver(WXBluetoothToolModule module) {
        moduleRef = new WeakReference<>(module);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            if (moduleRef == null || moduleRef.get() == null) return;
            // MIN_VALUE as the default matches no case, so a broadcast without the extra does
            // nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    WXBluetoothToolModule module = moduleRef.get();
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("state", "off");
                    // No event is fired when the module has no Weex instance.
                    if (null != module.mWXSDKInstance) {
                        module.mWXSDKInstance.fireGlobalEventCallback(module.getStateChangeKey(), hashMap);
                    } else {
                        return;
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    module = moduleRef.get();
                    hashMap = new HashMap<>();
                    hashMap.put("state", "on");
                    if (null != module.mWXSDKInstance) {
                        module.mWXSDKInstance.fireGlobalEventCallback(module.getStateChangeKey(), hashMap);
                    } else {
                        return;
                    }
                    break;
            }
        }
    }

}
