package com.solrenix.freeplayconnect.bluetooth;

import android.app.Activity;

/**
 * Checks started by hand from the Solo options page.
 */
public class BanjoTests {
    private final Activity activity;

    public BanjoTests(Activity activity) {
        this.activity = activity;
    }

    /** Crashes the app on purpose, to test crash reporting. */
    public void runtimeCrashTest() {
        // Always throws.
        throw new RuntimeException("Runtime crash test from " + activity.getClass().getSimpleName());
    }
}
