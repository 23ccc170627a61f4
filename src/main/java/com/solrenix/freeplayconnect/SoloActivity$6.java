package com.solrenix.freeplayconnect;

import android.view.View;

/**
 * Clear faders: marks the faders for reset, keeping the demo mode as it is, and moves every fader
 * to 0 dB.
 */
class SoloActivity$6 implements View.OnClickListener {
    final SoloActivity activity;

    SoloActivity$6(SoloActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.mixerController.setDemoMode(activity.mixerController.isDemoMode());
        activity.mixerController.resetFaderPositions();
    }
}
