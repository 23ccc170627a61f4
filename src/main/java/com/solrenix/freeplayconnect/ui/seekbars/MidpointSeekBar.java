package com.solrenix.freeplayconnect.ui.seekbars;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A horizontal SeekBar whose neutral setting is the middle, as for EQ bands (0..100, 50 = flat).
 */
public class MidpointSeekBar extends HorizontalSeekBar {

    /**
     * Adds nothing to HorizontalSeekBar; 50 means flat only to code that sets and reads the
     * progress.
     */
    public MidpointSeekBar(Context context) {
        super(context);
    }

    public MidpointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
