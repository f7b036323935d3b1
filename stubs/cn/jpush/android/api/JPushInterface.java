// Stand-in for the JPush Android client (not served here): keeps tags and alias on the phone and answers by broadcast.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Tags and alias live in this app's SharedPreferences. Every operation answers the app's receiver
 * (action RECEIVE_MESSAGE, category = the app package) with a broadcast carrying the sequence and
 * an error code: 0 on success, 1 for an empty alias or tag (or a missing context).
 */
public class JPushInterface {
    // Broadcast layout, read by JPushMessageReceiver.
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_SEQUENCE = "sequence";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_TAGS = "tags";
    public static final String EXTRA_ALIAS = "alias";
    public static final String EXTRA_NOTIFICATION_EXTRAS = "notification_extras";
    public static final String KIND_TAGS = "tags";
    public static final String KIND_ALIAS = "alias";
    public static final String KIND_NOTIFICATION_OPENED = "notification_opened";
    private static final int ERROR_INVALID = 1;

    private static final String TAG = "JPushStub";
    private static final String PREFS = "jpush_stub";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_ALIAS = "alias";
    private static boolean debugMode;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * This only logs, unlike JPush's init, which registers the device with the push service.
     */
    public static void init(Context context) {
        if (debugMode) {
            Log.d(TAG, "init " + (context == null ? null : context.getPackageName()));
        }
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        changeTags(context, sequence, tags, false, true);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        changeTags(context, sequence, tags, true, true);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        changeTags(context, sequence, tags, false, false);
    }

    public static void cleanTags(Context context, int sequence) {
        changeTags(context, sequence, new HashSet<String>(), true, true);
    }

    /**
     * The alias is saved only in local preferences, unlike JPush, which binds it on its server and
     * answers later.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        int code = ERROR_INVALID;
        if (context != null && !TextUtils.isEmpty(alias)) {
            prefs(context).edit().putString(KEY_ALIAS, alias).commit();
            code = 0;
        }
        answer(context, KIND_ALIAS, sequence, code, null, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        if (context != null) {
            prefs(context).edit().remove(KEY_ALIAS).commit();
        }
        answer(context, KIND_ALIAS, sequence, 0, null, null);
    }

    /** Stand-in hook: plays "the user opened a notification with these extras" (JSON text). */
    public static void openNotification(Context context, String notificationExtras) {
        if (context == null) {
            return;
        }
        Intent intent = receiverIntent(context, KIND_NOTIFICATION_OPENED);
        intent.putExtra(EXTRA_NOTIFICATION_EXTRAS, notificationExtras);
        context.sendBroadcast(intent);
    }

    /**
     * Changes a local set and answers at once by broadcast, unlike JPush, whose tag changes go to
     * its server. Adding or deleting an empty set, a null set, or any empty tag gives code 1 and
     * stores nothing.
     */
    private static void changeTags(Context context, int sequence, Set<String> tags, boolean replace, boolean add) {
        boolean valid = context != null && tags != null && (replace || !tags.isEmpty());
        if (valid) {
            for (String tag : tags) {
                valid &= !TextUtils.isEmpty(tag);
            }
        }
        if (valid) {
            SharedPreferences prefs = prefs(context);
            Set<String> stored = new HashSet<>(prefs.getStringSet(KEY_TAGS, new HashSet<String>()));
            if (replace) {
                stored.clear();
            }
            if (add) {
                stored.addAll(tags);
            } else {
                stored.removeAll(tags);
            }
            prefs.edit().putStringSet(KEY_TAGS, stored).commit();
        }
        answer(context, KIND_TAGS, sequence, valid ? 0 : ERROR_INVALID, tags, null);
    }

    private static void answer(Context context, String kind, int sequence, int code, Set<String> tags, String alias) {
        if (debugMode) {
            Log.d(TAG, kind + " seq=" + sequence + " code=" + code + " tags=" + tags + " alias=" + alias);
        }
        if (context == null) {
            Log.w(TAG, kind + " seq=" + sequence + ": no context, no answer");
            return;
        }
        Intent intent = receiverIntent(context, kind);
        intent.putExtra(EXTRA_SEQUENCE, sequence);
        intent.putExtra(EXTRA_ERROR_CODE, code);
        if (tags != null) {
            intent.putStringArrayListExtra(EXTRA_TAGS, new ArrayList<>(tags));
        }
        intent.putExtra(EXTRA_ALIAS, alias);
        context.sendBroadcast(intent);
    }

    private static Intent receiverIntent(Context context, String kind) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_KIND, kind);
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
