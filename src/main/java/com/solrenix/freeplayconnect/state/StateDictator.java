package com.solrenix.freeplayconnect.state;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Records what the user is doing: the current screen, each state key's last value and the actions
 * taken, and logs each of them.
 */
public class StateDictator {
    private static final String TAG = "StateDictator";
    private static String screen;
    private static final Map<String, String> states = new HashMap<String, String>();

    public static synchronized void trackScreen(String name) {
        screen = name;
        Log.i(TAG, "screen " + name);
    }

    public static synchronized void trackEvent(String key, String value) {
        states.put(key, value);
        Log.i(TAG, key + " = " + value);
    }

    public static void trackAction(String action) {
        Log.i(TAG, "action " + action);
    }

    public static synchronized String getScreen() {
        return screen;
    }

    public static synchronized String getState(String key) {
        return states.get(key);
    }
}
