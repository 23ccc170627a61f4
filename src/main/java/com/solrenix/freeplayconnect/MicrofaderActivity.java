package com.solrenix.freeplayconnect;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the screens: injects the activity's fields from the application's graph in onCreate.
 */
public class MicrofaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MicrofaderApplication) getApplication()).inject(this);
    }
}
