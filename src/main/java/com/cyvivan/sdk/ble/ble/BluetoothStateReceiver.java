/*
 * Forwards Bluetooth adapter on/off state broadcasts to a BleApiClient, which it holds only
 * weakly; every other broadcast action is ignored.
 */
package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyvivan.sdk.BleApiClient;

import java.lang.ref.WeakReference;

public class BluetoothStateReceiver extends BroadcastReceiver{

    /**
     * Held weakly so a registered receiver does not keep the client reachable; once the client is
     * collected, broadcasts are dropped.
     */
    private WeakReference<BleApiClient> clientRef;

    public BluetoothStateReceiver(BleApiClient connection){
        clientRef = new WeakReference<>(connection);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (clientRef != null && clientRef.get() != null) {
                Log.d("receive context : ", action);
                // Falls back to BluetoothAdapter.ERROR when the intent carries no state extra.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                clientRef.get().notifyAdapterState(state);
            }
        }
    }
}
