package com.solrenix.freeplayconnect;

import android.view.View;

class SoloActivity$3 implements View.OnClickListener {
    final SoloActivity activity;

    SoloActivity$3(SoloActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.banjoTests.runtimeCrashTest();
    }
}
