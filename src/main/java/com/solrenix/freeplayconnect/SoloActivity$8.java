package com.solrenix.freeplayconnect;

import android.view.View;

/**
 * Options tab "mode page": the input tab, where the mode buttons are.
 */
class SoloActivity$8 implements View.OnClickListener {
    final SoloActivity activity;

    SoloActivity$8(SoloActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.findViewById(R.id.btnTabInput).performClick();
    }
}
