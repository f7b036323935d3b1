// Stand-in for the Umeng analytics client (not served here): records events on the phone instead of sending them.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each event is logged and kept, in order, as a map with "eventId" and either "label" (a String)
 * or "attributes" (a Map of String to String).
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgentStub";
    private static final List<Map<String, Object>> EVENTS = new ArrayList<>();

    /**
     * The context is never used in this stub, while Umeng's client needs it to send the event.
     */
    public static void onEvent(Context context, String eventId, String label) {
        record(eventId, "label", label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        record(eventId, "attributes", attributes == null ? null
                : Collections.unmodifiableMap(new HashMap<>(attributes)));
    }

    /** Stand-in hook: the events recorded so far, oldest first. */
    public static synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<>(EVENTS);
    }

    private static synchronized void record(String eventId, String key, Object value) {
        Map<String, Object> event = new HashMap<>();
        event.put("eventId", eventId);
        event.put(key, value);
        EVENTS.add(Collections.unmodifiableMap(event));
        Log.i(TAG, "event " + eventId + " " + key + "=" + value);
    }
}
