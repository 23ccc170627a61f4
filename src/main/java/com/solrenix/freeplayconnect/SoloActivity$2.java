package com.solrenix.freeplayconnect;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the mixer container: while the overlay shows, they are taken here so they reach
 * nothing else.
 */
class SoloActivity$2 implements View.OnTouchListener {
    final SoloActivity activity;

    SoloActivity$2(SoloActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return activity.findViewById(R.id.options_fx_container).getVisibility() == View.VISIBLE;
    }
}
