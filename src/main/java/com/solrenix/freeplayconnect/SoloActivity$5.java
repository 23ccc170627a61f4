package com.solrenix.freeplayconnect;

import android.view.View;

/**
 * The FX options card opens the options FX overlay, which its close button hides again.
 */
class SoloActivity$5 implements View.OnClickListener {
    final SoloActivity activity;

    SoloActivity$5(SoloActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        View overlay = activity.findViewById(R.id.options_fx_container);
        overlay.setAlpha(1f);
        overlay.setVisibility(View.VISIBLE);
    }
}
