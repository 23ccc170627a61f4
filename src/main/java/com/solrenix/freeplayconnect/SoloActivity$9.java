package com.solrenix.freeplayconnect;

import android.view.View;

/**
 * Options tab "faders": slides the master detail panel away to show the faders.
 */
class SoloActivity$9 implements View.OnClickListener {
    final SoloActivity activity;

    SoloActivity$9(SoloActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.mixerController.toggleMasterDetail();
    }
}
