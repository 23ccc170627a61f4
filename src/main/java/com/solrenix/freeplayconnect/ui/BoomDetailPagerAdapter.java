/*
 * Supplies the four pages of a ViewPager: input pages for channels 257 and 258, an FX input page
 * for channel 259, and a master page with sixteen effect buttons. The pages are inflated once in
 * the constructor and then reused. instantiateItem attaches the stored view to the container and
 * registers its seek bars, labels and buttons with the injected MixerViewController, while
 * destroyItem only detaches the view. The previous, next and FX buttons forward to the
 * controller's previousPage, nextPage and openFxSendPage.
 */
package com.solrenix.freeplayconnect.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrenix.freeplayconnect.MicrofaderApplication;
import com.solrenix.freeplayconnect.R;
import com.solrenix.freeplayconnect.ui.seekbars.HorizontalSeekBar;
import com.solrenix.freeplayconnect.ui.seekbars.MidpointSeekBar;

import javax.inject.Inject;

public class BoomDetailPagerAdapter extends PagerAdapter {
    /**
     * Filled by the inject call at the start of the constructor, and null until that runs.
     */
    @Inject MixerViewController mixerViewController;
    private View[] pages = new View[4];

    public BoomDetailPagerAdapter(Context applicationContext) {
        ((MicrofaderApplication) applicationContext.getApplicationContext()).inject(this);
        // Pages are inflated with no parent, so instantiateItem can add each one to the pager
        // container. Pages 0 and 1 share a layout and differ only in the title and channel set
        // later.
        pages[0] = LayoutInflater.from(applicationContext).inflate(R.layout.two_channel_inputs, null);
        pages[1] = LayoutInflater.from(applicationContext).inflate(R.layout.two_channel_inputs, null);
        pages[2] = LayoutInflater.from(applicationContext).inflate(R.layout.channel_input_fx, null);
        pages[3] = LayoutInflater.from(applicationContext).inflate(R.layout.master_faders, null);
    }

    /**
     * Finds an EQ seek bar in the page and registers it with the controller for the given channel
     * and band. The view must be a MidpointSeekBar, or the cast throws ClassCastException.
     */
    private void bindMidpointBar(View rootView, int viewId, int channel, int band) {
        MidpointSeekBar sb = (MidpointSeekBar) rootView.findViewById(viewId);
        mixerViewController.addEqSeekBar(sb, channel, band);
    }

    /**
     * Wires a two-channel-inputs page for one channel: the paging and FX buttons, the title, the
     * FX send seek bar, the send label and three EQ bars numbered high 3, mid 2 and low 1. It runs
     * each time the pager instantiates the page, so the controller receives these registrations
     * again whenever the page is created anew.
     */
    private void addChannelPage(ViewGroup container, View page, String title, final int channel) {
        container.addView(page);
        View prev = page.findViewById(R.id.button_prev);
        prev.setOnClickListener(createPreviousPageListener());
        View next = page.findViewById(R.id.button_next);
        next.setOnClickListener(createNextPageListener());
        final View fxButton = page.findViewById(R.id.button_fx);
        fxButton.setOnClickListener(createFxSendPageListener());
        TextView txt = (TextView) page.findViewById(R.id.input_title);
        txt.setText(title);
        HorizontalSeekBar sb = (HorizontalSeekBar) page.findViewById(R.id.input_fx);
        this.mixerViewController.addFxSendSeekBar(sb, channel, 16);
        TextView sendLabel = (TextView) page.findViewById(R.id.send_label);
        mixerViewController.addSendLabel(sendLabel);
        this.bindMidpointBar(page, R.id.input_high, channel, 3);
        this.bindMidpointBar(page, R.id.input_mid, channel, 2);
        this.bindMidpointBar(page, R.id.input_low, channel, 1);
    }

    private View.OnClickListener createFxSendPageListener() {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                mixerViewController.openFxSendPage();
            }
        };
    }

    /**
     * Registers the master page's effect buttons as numbers 1 to 16, each matched to the fx_button
     * view with the same number.
     */
    private void bindEffectButtons(View page) {
        this.mixerViewController.addEffectButton(1, (Button) page.findViewById(R.id.fx_button1));
        this.mixerViewController.addEffectButton(2, (Button) page.findViewById(R.id.fx_button2));
        this.mixerViewController.addEffectButton(3, (Button) page.findViewById(R.id.fx_button3));
        this.mixerViewController.addEffectButton(4, (Button) page.findViewById(R.id.fx_button4));
        this.mixerViewController.addEffectButton(5, (Button) page.findViewById(R.id.fx_button5));
        this.mixerViewController.addEffectButton(6, (Button) page.findViewById(R.id.fx_button6));
        this.mixerViewController.addEffectButton(7, (Button) page.findViewById(R.id.fx_button7));
        this.mixerViewController.addEffectButton(8, (Button) page.findViewById(R.id.fx_button8));
        this.mixerViewController.addEffectButton(9, (Button) page.findViewById(R.id.fx_button9));
        this.mixerViewController.addEffectButton(10, (Button) page.findViewById(R.id.fx_button10));
        this.mixerViewController.addEffectButton(11, (Button) page.findViewById(R.id.fx_button11));
        this.mixerViewController.addEffectButton(12, (Button) page.findViewById(R.id.fx_button12));
        this.mixerViewController.addEffectButton(13, (Button) page.findViewById(R.id.fx_button13));
        this.mixerViewController.addEffectButton(14, (Button) page.findViewById(R.id.fx_button14));
        this.mixerViewController.addEffectButton(15, (Button) page.findViewById(R.id.fx_button15));
        this.mixerViewController.addEffectButton(16, (Button) page.findViewById(R.id.fx_button16));
    }

    private View.OnClickListener createNextPageListener() {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                mixerViewController.nextPage();
            }
        };
    }

    private View.OnClickListener createPreviousPageListener() {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                mixerViewController.previousPage();
            }
        };
    }

    @Override
    public int getCount() {
        // Must equal the length of pages, because instantiateItem indexes that array by position.
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = this.pages[position];
        switch (position) {
            case 0:
                addChannelPage(container, page, "Ch 1", 257);
                return page;
            case 1:
                addChannelPage(container, page, "Ch 2", 258);
                return page;
            // The FX input page uses its own fx_input_ button ids but the same seek bar and label
            // ids as a channel page. It is bound to channel 259 and gets no title.
            case 2:
                container.addView(page);

                View prev = page.findViewById(R.id.fx_input_prev);
                prev.setOnClickListener(createPreviousPageListener());

                View next = page.findViewById(R.id.fx_input_next);
                next.setOnClickListener(createNextPageListener());

                final View fxButton = page.findViewById(R.id.fx_input_fx);
                fxButton.setOnClickListener(createFxSendPageListener());

                HorizontalSeekBar sb = (HorizontalSeekBar) page.findViewById(R.id.input_fx);
                this.mixerViewController.addFxSendSeekBar(sb, 259, 16);
                TextView sendLabel = (TextView) page.findViewById(R.id.send_label);
                mixerViewController.addSendLabel(sendLabel);
                this.bindMidpointBar(page, R.id.input_high, 259, 3);
                this.bindMidpointBar(page, R.id.input_mid, 259, 2);
                this.bindMidpointBar(page, R.id.input_low, 259, 1);

                return page;
            case 3:
                container.addView(page);

                // On the master page the first button goes back a page and the second goes
                // forward.
                View firstButton = page.findViewById(R.id.master_button_1);
                firstButton.setOnClickListener(createPreviousPageListener());

                View secondButton = page.findViewById(R.id.master_button_2);
                secondButton.setOnClickListener(createNextPageListener());

                // The label is handed over before updateSendLabels, and the buttons are bound
                // before refreshEffectButtons, so both updates run after the controller holds this
                // page's views.
                TextView secondaryEffectLabel = (TextView) page.findViewById(R.id.secondary_effect_label);
                mixerViewController.setSecondaryEffectLabel(secondaryEffectLabel);
                mixerViewController.updateSendLabels();
                bindEffectButtons(page);

                mixerViewController.refreshEffectButtons();
                return page;
            default:
                return page;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. The inflated page stays in pages and is added again on the next
        // instantiateItem for that position.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough.
        return v == o;
    }
}
