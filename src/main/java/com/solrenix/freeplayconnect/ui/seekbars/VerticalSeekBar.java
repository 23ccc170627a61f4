package com.solrenix.freeplayconnect.ui.seekbars;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.solrenix.freeplayconnect.ui.FaderListener;

/**
 * A SeekBar drawn and dragged vertically, bottom = 0 and top = max (a mixer fader).
 * The bar is laid out as a horizontal SeekBar turned by -90 degrees, so its paddingLeft and
 * paddingRight are the track's bottom and top insets. Touches reach the OnSeekBarChangeListener
 * with fromUser == true, between onStartTrackingTouch and onStopTrackingTouch.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener changeListener;
    private FaderListener faderListener;
    private boolean readOnly;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readOnly = HorizontalSeekBar.readOnly(context, attrs);
    }

    /** The layout's readOnly attribute, as for HorizontalSeekBar. */
    public boolean isReadOnly() {
        return readOnly;
    }

    /** The listener behind the OnSeekBarChangeListener that the controller sets. */
    public void setFaderListener(FaderListener listener) {
        faderListener = listener;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Kept so that trackTouch can detach and restore it, and call it itself.
        changeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then swapped back, so the track runs along the view's
        // height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Sizes are passed swapped for the same reason: SeekBar lays out its horizontal track over
        // the height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 turns the track upward; shifting by the height brings it back into view,
        // with progress 0 at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /** Also re-places the thumb, which SeekBar would otherwise place along the view's width. */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches, so they go to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent such as the pager from taking over a vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (changeListener != null) {
                    // Start is reported before the first change, so a listener always sees a drag
                    // open before its first progress.
                    changeListener.onStartTrackingTouch(this);
                }
                trackTouch(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch keeps the last tracked progress; only a release moves it once
                // more.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    trackTouch(event.getY());
                }
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }

    /** Sets the progress under y and reports it to the listener as a user change. */
    private void trackTouch(float y) {
        // Track length between the bottom and top insets, which are the paddings once the bar is
        // turned.
        int length = getHeight() - getPaddingLeft() - getPaddingRight();
        // y grows downward, so it is measured from the top. Height 200 with insets 10: length 180,
        // and y = 100 gives (200 - 10 - 100) / 180 = 0.5, that is 50 of 100.
        float scale = length > 0 ? (getHeight() - getPaddingLeft() - y) / length : 0f;
        int progress = Math.round(Math.max(0f, Math.min(1f, scale)) * getMax());
        // An unchanged progress reports nothing, so the listener sees only real moves.
        if (progress == getProgress()) {
            return;
        }
        // The listener is detached while SeekBar reports the change as not from the user.
        super.setOnSeekBarChangeListener(null);
        setProgress(progress);
        super.setOnSeekBarChangeListener(changeListener);
        if (changeListener != null) {
            changeListener.onProgressChanged(this, getProgress(), true);
        }
    }
}
