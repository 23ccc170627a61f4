package com.solrenix.freeplayconnect;

import android.os.Handler;
import android.view.View;

class SoloActivity$1 implements View.OnClickListener {
    final SoloActivity activity;

    SoloActivity$1(SoloActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.mixerController.hideOverlay();
        // The overlay is hidden at once and again 1.5 s later. The delayed call keeps a reference
        // to the activity until it runs.
        new Handler().postDelayed(new SoloActivity$1$1(this), 1500);
    }
}
