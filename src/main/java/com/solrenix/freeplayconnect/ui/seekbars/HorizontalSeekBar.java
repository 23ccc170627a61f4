package com.solrenix.freeplayconnect.ui.seekbars;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.solrenix.freeplayconnect.R;
import com.solrenix.freeplayconnect.ui.FaderListener;

/**
 * A plain horizontal SeekBar for mixer sends.
 */
public class HorizontalSeekBar extends SeekBar {
    private FaderListener faderListener;
    private boolean readOnly;

    /**
     * Built from code there are no attributes, so readOnly stays false.
     */
    public HorizontalSeekBar(Context context) {
        super(context);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readOnly = readOnly(context, attrs);
    }

    /**
     * The layout's readOnly attribute: the controller then binds no listener of its own, so the
     * bar shows the values it is given, or reports to a listener set on it beforehand.
     */
    static boolean readOnly(Context context, AttributeSet attrs) {
        // The styled attributes must be recycled once read, so the value is copied out first.
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.FaderSeekBar);
        boolean readOnly = values.getBoolean(R.styleable.FaderSeekBar_readOnly, false);
        values.recycle();
        return readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** The listener behind the OnSeekBarChangeListener that the controller sets. */
    public void setFaderListener(FaderListener listener) {
        faderListener = listener;
    }
}
