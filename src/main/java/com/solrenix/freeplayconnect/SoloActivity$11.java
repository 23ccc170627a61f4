package com.solrenix.freeplayconnect;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Stores an edited preset name under its key when the editor action comes.
 */
class SoloActivity$11 implements TextView.OnEditorActionListener {
    final SoloActivity activity;
    final SharedPreferences prefs;
    final String key;

    SoloActivity$11(SoloActivity activity, SharedPreferences prefs, String key) {
        this.activity = activity;
        this.prefs = prefs;
        this.key = key;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        prefs.edit().putString(key, v.getText().toString()).apply();
        return false;
    }
}
