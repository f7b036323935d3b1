/*
 * Wraps Android's Log under the fixed tag "Logger" behind one shared on/off switch. Messages are
 * dropped while the switch is off, which is its starting state.
 */
package com.dratalia.ebike.Utils.download;

import android.util.Log;

public class Logger {

    private static Logger instance;

    private boolean enabled;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void debug(String msg) {
        if (enabled) {
            Log.d("Logger", msg);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void error(String msg) {
        if (enabled) {
            Log.e("Logger", msg);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
