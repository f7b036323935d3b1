// Stand-in for the JPush Android client's common service (not served here): a plain Service.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Nothing binds to it here; the app only declares a subclass of it. */
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
