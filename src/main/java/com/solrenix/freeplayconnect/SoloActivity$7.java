package com.solrenix.freeplayconnect;

import android.view.View;

/**
 * Options tab "FX block": the FX send page of the channel pager.
 */
class SoloActivity$7 implements View.OnClickListener {
    final SoloActivity activity;

    SoloActivity$7(SoloActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.mixerController.openFxSendPage();
    }
}
