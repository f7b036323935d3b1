/*
 * Returns a device id that stays the same across calls: the copy in preferences if present, else
 * ANDROID_ID, else a random UUID when that is empty or equals one listed value, then saved.
 */
package com.dratalia.ebike.Utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdHelper {

    public static String getDeviceId(Context context) {
        String  deviceId =  PreferenceUtils.getString(context,"pref_device_id_key");
        if(TextUtils.isEmpty(deviceId)){
              deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
             if(TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)){
            	 deviceId = UUID.randomUUID().toString();
             }
             PreferenceUtils.putString(context,"pref_device_id_key",deviceId);
        }
        return deviceId;
    }
}
