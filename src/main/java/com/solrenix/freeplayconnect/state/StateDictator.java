package com.solrenix.freeplayconnect.state;

import android.util.Log;

/**
 * Records what the user is doing: the screens shown, the state values set and the actions taken,
 * each as a log line.
 */
public class StateDictator {
    private static final String TAG = "StateDictator";

    /**
     * Each method only writes an info log line under TAG; a null argument logs as "null".
     */
    public static void trackScreen(String name) {
        Log.i(TAG, "screen " + name);
    }

    public static void trackEvent(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void trackAction(String action) {
        Log.i(TAG, "action " + action);
    }
}
