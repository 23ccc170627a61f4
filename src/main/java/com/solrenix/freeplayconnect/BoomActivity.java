/*
 * Builds the Boom mixer screen by handing each view of activity_boom to the injected
 * MixerViewController, which holds the mixer behavior. onCreate binds the views once. onResume
 * sets the model, subscribes and starts polling, onPause unsubscribes and onDestroy clears the
 * bindings, so the controller listens only while the screen is in front. The screen closes itself
 * when isTaperReady is false at creation or isDisconnected is true on resume.
 */
package com.solrenix.freeplayconnect;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;
import com.solrenix.freeplayconnect.state.MixerChannel;
import com.solrenix.freeplayconnect.state.StateDictator;
import com.solrenix.freeplayconnect.ui.BoomDetailPagerAdapter;
import com.solrenix.freeplayconnect.ui.ChannelStripView;
import com.solrenix.freeplayconnect.ui.MixerViewController;
import com.solrenix.freeplayconnect.ui.seekbars.VerticalSeekBar;

import javax.inject.Inject;

/**
 * Mixer screen for the Boom model: channels 1 and 2 (257, 258), the FX input (259) and the master
 * (256/256), each with a strip, fader and mute button, wired into the injected
 * MixerViewController.
 */
public class BoomActivity extends MicrofaderActivity {
    /**
     * Filled by MicrofaderActivity.onCreate from the application's object graph, so it is null
     * until super.onCreate has run.
     */
    @Inject
    MixerViewController mixerController;

    /**
     * Registers the strip view at a pager position and gives it its detail button; both views are
     * cast, so an id that names another view type throws ClassCastException here.
     */
    private void addStrip(int index, int stripId, int detailButtonId) {
        ChannelStripView strip = (ChannelStripView) findViewById(stripId);
        strip.setDetailButton((ImageButton) findViewById(detailButtonId));
        mixerController.addChannelStrip(index, strip);
    }

    /**
     * The fader gets only the channel and subchannel of the channel's first ChannelIndex, while
     * the button is bound to the whole channel; a channel with more indexes has only the first one
     * on its fader.
     */
    private void addChannel(MixerChannel channel, int buttonId, int faderId, int labelId) {
        mixerController.bindChannelButton((Button) findViewById(buttonId), channel);
        MixerChannel.ChannelIndex index = channel.getChannelIndexes().get(0);
        mixerController.addFaderSeekBar((VerticalSeekBar) findViewById(faderId), (TextView) findViewById(labelId),
                index.channel, index.subchannel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_boom);

        // finish only schedules the close; onCreate keeps going and still binds every view below.
        if (!mixerController.isTaperReady()) {
            finish();
        }

        FrameLayout overlay = (FrameLayout) findViewById(R.id.options_fx_container);
        mixerController.setOverlayLayout(overlay);
        // The overlay starts hidden, and onResume hides it again each time the screen returns.
        overlay.setVisibility(View.GONE);
        findViewById(R.id.options_fx_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mixerController.hideOverlay();
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.channel_detail_pager);
        pager.setAdapter(new BoomDetailPagerAdapter(this));
        mixerController.attachViewPager(pager);

        // Strip positions follow the pager's pages: channel 1, channel 2, FX input, master.
        addStrip(0, R.id.stripChannel1, R.id.buttonDisplayChannel1);
        addStrip(1, R.id.stripChannel2, R.id.buttonDisplayChannel2);
        addStrip(2, R.id.stripChannel3, R.id.buttonDisplayChannel3);
        addStrip(3, R.id.stripChannelAudio, R.id.buttonDisplayChannelAudio);

        addChannel(MixerChannel.createChannel(257, "channel1"), R.id.buttonChannel1, R.id.sliderSendChannel1, R.id.txtSliderSendChannel1);
        addChannel(MixerChannel.createChannel(258, "channel2"), R.id.buttonChannel2, R.id.sliderSendChannel2, R.id.txtSliderSendChannel2);
        addChannel(MixerChannel.createChannel(259, "channel3"), R.id.buttonChannel3, R.id.sliderSendChannel3, R.id.txtSliderSendChannel3);
        // The master is built from an explicit channel and sub-index pair instead of
        // createChannel, which takes a single number.
        addChannel(new MixerChannel(new MixerChannel.ChannelIndex[]{MixerChannel.newChannelIndex(256, 256)}, "channelMaster"),
                R.id.buttonChannelMain, R.id.sliderMainVolume, R.id.volMaint);

        mixerController.addPresetButton(0, (Button) findViewById(R.id.btnRecallPreset1), (ImageView) findViewById(R.id.imgPreset1));
        mixerController.addPresetButton(1, (Button) findViewById(R.id.btnRecallPreset2), (ImageView) findViewById(R.id.imgPreset2));
        mixerController.addPresetButton(2, (Button) findViewById(R.id.btnRecallPreset3), (ImageView) findViewById(R.id.imgPreset3));
        mixerController.addPresetButton(3, (Button) findViewById(R.id.btnRecallCustom), (ImageView) findViewById(R.id.imgCustom));
        mixerController.setPresetSelection(0);

        // Only one phase button exists on this screen, so the second slot is passed as null.
        mixerController.setPhaseButtons((Button) findViewById(R.id.button_phase_normal), null);

        // Boom has five meters: channels 1 and 2, the FX input and the two master sides.
        mixerController.bindMeterSegments(0, findViewById(R.id.meterSegment1));
        mixerController.bindMeterSegments(1, findViewById(R.id.meterSegment2));
        mixerController.bindMeterSegments(2, findViewById(R.id.meterSegment3));
        mixerController.bindMeterSegments(3, findViewById(R.id.meterSegment4));
        mixerController.bindMeterSegments(4, findViewById(R.id.meterSegment5));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mixerController.clearBindings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the subscribe made in onResume, which runs again when the screen returns.
        mixerController.unsubscribe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StateDictator.trackScreen("Mixer.Boom");
        mixerController.setModel(BluetoothOrchestrator.FreePlayModel.Boom);
        findViewById(R.id.options_fx_container).setVisibility(View.GONE);

        mixerController.subscribe();
        mixerController.refreshChannelButtons();
        mixerController.resetStatusFlags();
        mixerController.startPolling();

        // Without a link or demo mode there is nothing to mix.
        if (mixerController.isDisconnected()) {
            // As in onCreate, finish does not return early, so resetFaderPositions below still
            // runs.
            finish();
        }
        mixerController.resetFaderPositions();
    }
}
