/*
 * Reads and writes strings in the app's default shared preferences.
 */
package com.dratalia.ebike.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PreferenceUtils {

    public static String getString(Context context, String key){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences!=null){
              // Returns null when the key has never been stored.
              return  preferences.getString(key,null);
        }
        return null;
    }

    public static void putString(Context context, String key,String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty or null keys are ignored. apply updates memory at once and writes to disk in the
        // background.
        if(preferences!=null && !TextUtils.isEmpty(key)){
             SharedPreferences.Editor editor = preferences.edit();
             editor.putString(key,value);
             editor.apply();
        }
    }
}
