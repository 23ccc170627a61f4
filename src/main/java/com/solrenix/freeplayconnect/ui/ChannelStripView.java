/*
 * A RelativeLayout for one channel strip with a detail button, whose clicks ask the injected
 * MixerViewController to toggle this strip. setDetailButton must run before the icon and enable
 * methods, because detailButton is null until then. It also records the button's starting
 * drawable, so restoreDetailIcon can undo resetDetailIcon. The strip's first positive x position
 * is kept as its original place.
 */
package com.solrenix.freeplayconnect.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solrenix.freeplayconnect.MicrofaderApplication;
import com.solrenix.freeplayconnect.R;

import javax.inject.Inject;

public class ChannelStripView extends RelativeLayout {
    private ImageButton detailButton;
    public boolean selected = false;
    private Drawable originalDrawable;
    private float originalX;

    @Inject MixerViewController mixerViewController;

    public ChannelStripView(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet);

        // Injection is skipped in the layout editor preview, so mixerViewController stays null
        // there.
        if(!isInEditMode()) {
            ((MicrofaderApplication)ctx.getApplicationContext()).inject(this);
        }
    }

    public void resetDetailIcon() {
        detailButton.setImageResource(R.drawable.ic_detail_white);
    }

    public void restoreDetailIcon() {
        detailButton.setImageDrawable(originalDrawable);
    }

    public void disableDetailButton() {
        detailButton.setEnabled(false);
    }

    public void enableDetailButton() {
        detailButton.setEnabled(true);
    }

    protected void setupDetailClick() {
        detailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mixerViewController.toggleStrip(ChannelStripView.this);
            }
        });
    }

    public void registerWithController() {
        // setOnClickListener replaces any earlier listener, so calling this again after
        // setDetailButton leaves just one click handler.
        setupDetailClick();
    }

    public float getOriginalX() {
        return originalX;
    }

    @Override
    public float getX() {
        float v = super.getX();
        // remember the first positive position as the strip's original place
        if(v > 0 && originalX == 0) {
            originalX = v;
        }
        return v;
    }

    public void setDetailButton(ImageButton detailButton) {
        this.detailButton = detailButton;
        this.originalDrawable = this.detailButton.getDrawable();
        setupDetailClick();
    }
}
