/*
 * Builds and runs the mixer screen for the Solo model, with the injected MixerViewController
 * holding the shared state that every part of the class goes through. onCreate inflates
 * activity_main and registers its faders, channel strips, channel buttons, preset and tab buttons,
 * mode icons and version labels with the controller, giving each a numeric slot or channel pair.
 * onResume selects the Solo model, subscribes, refreshes the tabs and buttons, starts polling and
 * may show a splash that fades out later, while onPause unsubscribes and records the pause time
 * that onResume reads. The static nested classes each hold the activity and send clicks, touches,
 * edits and delayed tasks on to the controller, to views or to SharedPreferences.
 */
package com.solrenix.freeplayconnect;

import javax.inject.Inject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrenix.freeplayconnect.bluetooth.BanjoTests;
import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;
import com.solrenix.freeplayconnect.state.MixerChannel;
import com.solrenix.freeplayconnect.state.StateDictator;
import com.solrenix.freeplayconnect.ui.ChannelStripView;
import com.solrenix.freeplayconnect.ui.MixerViewController;
import com.solrenix.freeplayconnect.ui.SoloDetailPagerAdapter;
import com.solrenix.freeplayconnect.ui.seekbars.VerticalSeekBar;

public class SoloActivity extends MicrofaderActivity {

    /**
     * Set by SoloActivity$$InjectAdapter, which then injects the MicrofaderActivity members.
     * onCreate calls it from its first steps onward, so injection must be done before onCreate
     * runs.
     */
    @Inject
    MixerViewController mixerController;

    /**
     * Not injected: onCreate creates it only while it is still null, and CrashTestListener reads
     * it on each click.
     */
    BanjoTests banjoTests;

    /**
     * Wall-clock milliseconds from System.currentTimeMillis, written in onPause and read in
     * onResume; it stays 0 until the first pause.
     */
    private long lastPauseTime;

    /**
     * Registers the eight fader seek bars with their dB labels, each under a channel pair that is
     * passed to the controller as is, then binds meter views meterSegment1 to meterSegment8 to
     * meter slots 0 to 7. Two faders (main and BT monitor) get a listener of their own before
     * addFaderSeekBar is called for them; the other six are given only to addFaderSeekBar.
     */
    private void setupFaders() {
        VerticalSeekBar micSendFader = (VerticalSeekBar) findViewById(R.id.sliderSendChannel1);
        TextView micDbView = (TextView) findViewById(R.id.txtSliderSendChannel1);
        mixerController.addFaderSeekBar(micSendFader, micDbView,
                257, 1);

        VerticalSeekBar aux1Send = (VerticalSeekBar) findViewById(R.id.sliderSendChannel2);
        TextView aux1Txt = (TextView) findViewById(R.id.txtSliderSendChannel2);
        mixerController.addFaderSeekBar(aux1Send, aux1Txt,
                258, 1);

        VerticalSeekBar aux2Send = (VerticalSeekBar) findViewById(R.id.sliderSendChannel3);
        TextView aux2Txt = (TextView) findViewById(R.id.txtSliderSendChannel3);
        mixerController.addFaderSeekBar(aux2Send, aux2Txt,
                259, 1);

        VerticalSeekBar aux3Send = (VerticalSeekBar) findViewById(R.id.sliderSendChannel4);
        TextView aux3Txt = (TextView) findViewById(R.id.txtSliderSendChannel4);
        mixerController.addFaderSeekBar(aux3Send, aux3Txt,
                260, 1);

        VerticalSeekBar mainFader = (VerticalSeekBar) findViewById(R.id.sliderSendChannel5);
        TextView mainFaderTxt = (TextView) findViewById(R.id.txtSliderSendChannel5);
        View aux5Label = findViewById(R.id.lblChannelAux5);
        // The main fader's switch listener uses getPrimaryChannel with the single value 263, but
        // the fader is still registered under the pair (263, 1), the same pair that channelBt is
        // built from in onCreate.
        MixerChannel usbChannel = mixerController.getPrimaryChannel(263);
        mainFader.setOnSeekBarChangeListener(MixerViewController.createSeekBarListener(
                mixerController.createSwitchListener(usbChannel, mainFaderTxt, aux5Label)));
        mixerController.addFaderSeekBar(mainFader, mainFaderTxt,
                263, 1);

        VerticalSeekBar btMonitor = (VerticalSeekBar) findViewById(R.id.sliderSendMon5c6);
        TextView btTxt = (TextView) findViewById(R.id.txtSendMon5c6);
        // getChannel(256, 7) uses the same pair that addFaderSeekBar receives below and that
        // channelFx is built from, so all three refer to one channel.
        MixerChannel dspChannel = mixerController.getChannel(256, 7);
        btMonitor.setOnSeekBarChangeListener(MixerViewController.createSeekBarListener(
                mixerController.createSendListener(dspChannel, btTxt)));
        mixerController.addFaderSeekBar(btMonitor, btTxt,
                256, 7);

        VerticalSeekBar monitorSend = (VerticalSeekBar) findViewById(R.id.sliderSendMon7c8);
        TextView monitorTxt = (TextView) findViewById(R.id.txtSendMon7c8);
        mixerController.addFaderSeekBar(monitorSend, monitorTxt,
                256, 16);

        VerticalSeekBar masterMonitor = (VerticalSeekBar) findViewById(R.id.sliderMainVolume);
        TextView masterVolText = (TextView) findViewById(R.id.volMaint);
        mixerController.addFaderSeekBar(masterMonitor, masterVolText,
                256, 5);

        // Meter slots run from 0 while the view ids run from 1, so slot n takes meterSegment(n +
        // 1).
        mixerController.bindMeterSegments(0,
                findViewById(R.id.meterSegment1));
        mixerController.bindMeterSegments(1,
                findViewById(R.id.meterSegment2));
        mixerController.bindMeterSegments(2,
                findViewById(R.id.meterSegment3));
        mixerController.bindMeterSegments(3,
                findViewById(R.id.meterSegment4));
        mixerController.bindMeterSegments(4,
                findViewById(R.id.meterSegment5));
        mixerController.bindMeterSegments(5,
                findViewById(R.id.meterSegment6));
        mixerController.bindMeterSegments(6,
                findViewById(R.id.meterSegment7));
        mixerController.bindMeterSegments(7,
                findViewById(R.id.meterSegment8));
    }

    /**
     * Shows the stored name for preset slot 1 to 3, keyed by model name, as in "Solo-preset-2". If
     * nothing is stored, the label keeps the text from the layout. PresetNameListener receives the
     * same prefs and key.
     */
    private void restorePresetName(int textViewId, int slot) {
        // The layout must contain this view as a TextView; the key depends only on the slot, so
        // the three calls in onCreate use three different keys.
        TextView label = (TextView) findViewById(textViewId);
        String suffix = BluetoothOrchestrator.FreePlayModel.Solo.name();
        String key = suffix + "-preset-" + slot;
        SharedPreferences prefs = getSharedPreferences("freePlaySettings", MODE_PRIVATE);
        // The default passed to getString is the label's current text, so an unset key leaves the
        // label as it was.
        label.setText(prefs.getString(key, label.getText().toString()));
        label.setOnEditorActionListener(new PresetNameListener(this, prefs, key));
    }

    /**
     * The order of registration matters only where a later call reads earlier ones, such as
     * updateTabButtons after all seven tab buttons are added and setupFaders after the strips and
     * channel buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below JELLY_BEAN_MR2 the sensor landscape orientation is requested here at run time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(R.layout.activity_main);

        // finish() only asks for the activity to close; the rest of onCreate still runs, so every
        // later step must tolerate a controller that is not ready.
        if (!mixerController.isTaperReady()) {
            finish();
        }

        mixerController.setPanelHomeX(getResources().getDimension(R.dimen.panel_close_x));

        final FrameLayout ofsContainer = (FrameLayout) findViewById(R.id.options_fx_container);
        mixerController.setOverlayLayout(ofsContainer);
        // The options FX overlay starts hidden; onResume hides it again on every resume and
        // FxOptionsCardListener is the only place in this class that shows it.
        ofsContainer.setVisibility(View.GONE);

        View closeBtn = findViewById(R.id.options_fx_btn_close);
        closeBtn.setOnClickListener(new OverlayCloseListener(this));
        View overlayContainer = findViewById(R.id.activity_mixer_container);
        // Touches on the mixer container go to OverlayTouchGuard, with the overlay set just above.
        overlayContainer.setOnTouchListener(new OverlayTouchGuard(this));


        // The pager gets its adapter before it is passed to the controller, so the controller
        // receives a pager that already has pages.
        ViewPager pager = (ViewPager) findViewById(R.id.channel_detail_pager);
        SoloDetailPagerAdapter adapter = new SoloDetailPagerAdapter(this);
        pager.setAdapter(adapter);
        mixerController.attachViewPager(pager);

        ChannelStripView channelStrip1 = (ChannelStripView) findViewById(R.id.stripChannel1);
        channelStrip1.setDetailButton((ImageButton) findViewById(R.id.buttonDisplayChannel1));

        ChannelStripView channelStrip2 = (ChannelStripView) findViewById(R.id.stripChannel2);
        channelStrip2.setDetailButton((ImageButton) findViewById(R.id.buttonDisplayChannel2));

        ChannelStripView channelStrip3 = (ChannelStripView) findViewById(R.id.stripChannel3);
        channelStrip3.setDetailButton((ImageButton) findViewById(R.id.buttonDisplayChannel3));

        ChannelStripView channelStrip4 = (ChannelStripView) findViewById(R.id.stripChannel4);
        channelStrip4.setDetailButton((ImageButton) findViewById(R.id.buttonDisplayChannel4));

        ChannelStripView audioStrip = (ChannelStripView) findViewById(R.id.stripChannelAudio);
        audioStrip.setDetailButton((ImageButton) findViewById(R.id.buttonDisplayChannelAudio));

        ChannelStripView btStrip = (ChannelStripView) findViewById(R.id.stripChannelBt);
        btStrip.setDetailButton((ImageButton) findViewById(R.id.buttonDisplayChannelBt));

        mixerController.attachDetailPanel((RelativeLayout) findViewById(R.id.layout_channel_details_controls));
        mixerController.setMasterDetailButton((ImageButton) findViewById(R.id.detail_toggle_master));

        // Strip slots 0 to 5 follow the order in which the strips are found above: four numbered
        // channels, then audio, then BT.
        mixerController.addChannelStrip(0, channelStrip1);
        mixerController.addChannelStrip(1, channelStrip2);
        mixerController.addChannelStrip(2, channelStrip3);
        mixerController.addChannelStrip(3, channelStrip4);
        mixerController.addChannelStrip(4, audioStrip);
        mixerController.addChannelStrip(5, btStrip);

        // Channels 257 to 260 come from createChannel with one number each; the four after them
        // are built from a single explicit ChannelIndex, with the same pairs that setupFaders uses
        // for their faders.
        MixerChannel channelOne = MixerChannel.createChannel(257, "channel1");
        mixerController.bindChannelButton((Button) findViewById(R.id.buttonChannel1), channelOne);

        MixerChannel channelTwo = MixerChannel.createChannel(258, "channel2");
        mixerController.bindChannelButton((Button) findViewById(R.id.buttonChannel2), channelTwo);

        MixerChannel channelThree = MixerChannel.createChannel(259, "channel3");
        mixerController.bindChannelButton((Button) findViewById(R.id.buttonChannel3), channelThree);

        MixerChannel channelFour = MixerChannel.createChannel(260, "channel4");
        mixerController.bindChannelButton((Button) findViewById(R.id.buttonChannel4), channelFour);

        MixerChannel channelBt = new MixerChannel(
                new MixerChannel.ChannelIndex[]{
                        MixerChannel.newChannelIndex(263, 1)
                }, "channelBT");
        mixerController.bindChannelButton((Button) findViewById(R.id.buttonChannelBt), channelBt);

        MixerChannel channelFx = new MixerChannel(
                new MixerChannel.ChannelIndex[]{
                        MixerChannel.newChannelIndex(256, 7)
                }, "channelFX");
        mixerController.bindChannelButton((Button) findViewById(R.id.buttonChannelFx), channelFx);

        MixerChannel channelMonitor = new MixerChannel(
                new MixerChannel.ChannelIndex[]{
                        MixerChannel.newChannelIndex(256, 16)
                }, "channelMonitor");
        mixerController.bindChannelButton((Button) findViewById(R.id.buttonChannelMonitor), channelMonitor);

        MixerChannel channelMaster = new MixerChannel(
                new MixerChannel.ChannelIndex[]{
                        MixerChannel.newChannelIndex(256, 5)
                }, "channelMaster");
        mixerController.bindChannelButton((Button) findViewById(R.id.buttonChannelMain), channelMaster);

        // The numbering differs between calls: recall buttons use slots 0 to 3 (3 is the custom
        // slot), factory preset buttons 0 to 2, and save and load buttons and stored preset names
        // 1 to 3.
        mixerController.addPresetButton(0, (Button) findViewById(R.id.btnRecallPreset1), (ImageView) findViewById(R.id.imgPreset1));
        mixerController.addPresetButton(1, (Button) findViewById(R.id.btnRecallPreset2), (ImageView) findViewById(R.id.imgPreset2));
        mixerController.addPresetButton(2, (Button) findViewById(R.id.btnRecallPreset3), (ImageView) findViewById(R.id.imgPreset3));
        mixerController.addPresetButton(3, (Button) findViewById(R.id.btnRecallCustom), (ImageView) findViewById(R.id.imgCustom));
        // Slot 0 is selected once all four recall buttons exist, so the selection can find its
        // button.
        mixerController.setPresetSelection(0);

        // Tab slots 0 to 6 line up with strip page slots 0 to 6 below in the same order, from GEQ
        // through options, so tab n goes with page n.
        mixerController.addTabButton(0, (Button) findViewById(R.id.btnTabGeq));
        mixerController.addTabButton(1, (Button) findViewById(R.id.btnTabEq));
        mixerController.addTabButton(2, (Button) findViewById(R.id.btnTabDyn));
        mixerController.addTabButton(3, (Button) findViewById(R.id.btnTabInput));
        mixerController.addTabButton(4, (Button) findViewById(R.id.btnTabSettings));
        mixerController.addTabButton(5, (Button) findViewById(R.id.btnTabFactory));
        mixerController.addTabButton(6, (Button) findViewById(R.id.btnTabOptions));
        mixerController.updateTabButtons();

        mixerController.setPhaseButtons((Button) findViewById(R.id.button_phase_normal), (Button) findViewById(R.id.button_phase_invert));

        mixerController.addModeIcon(0, (ImageView) findViewById(R.id.mode_icon_one));
        mixerController.addModeIcon(1, (ImageView) findViewById(R.id.mode_icon_two));
        mixerController.addModeIcon(2, (ImageView) findViewById(R.id.mode_icon_record));
        mixerController.setLedButton((Button) findViewById(R.id.button_toggle_leds));
        mixerController.setFactoryResetButton((Button) findViewById(R.id.button_factory_reset));
        mixerController.setPresetButton((Button) findViewById(R.id.button_factory_preset_1), 0);
        mixerController.setPresetButton((Button) findViewById(R.id.button_factory_preset_2), 1);
        mixerController.setPresetButton((Button) findViewById(R.id.button_factory_preset_3), 2);

        mixerController.addStripPage(0, findViewById(R.id.mixer_strip_geq));
        mixerController.addStripPage(1, findViewById(R.id.mixer_strip_eq));
        mixerController.addStripPage(2, findViewById(R.id.mixer_strip_dyn));
        mixerController.addStripPage(3, findViewById(R.id.mixer_strip_input));
        mixerController.addStripPage(4, findViewById(R.id.mixer_strip_settings));
        mixerController.addStripPage(5, findViewById(R.id.mixer_strip_factory));
        mixerController.addStripPage(6, findViewById(R.id.mixer_strip_options));

        mixerController.setFirstModeButton((Button) findViewById(R.id.button_mode_one), (ImageView) findViewById(R.id.modeIconOne));
        mixerController.setSecondModeButton((Button) findViewById(R.id.button_mode_two), (ImageView) findViewById(R.id.modeIconTwo));
        mixerController.setModeFlags(2);

        mixerController.setFxToggle((ImageButton) findViewById(R.id.button_fx), (ImageView) findViewById(R.id.img_fx));

        mixerController.setSavePresetButton((Button) findViewById(R.id.button_save_preset_1), 1);
        mixerController.setSavePresetButton((Button) findViewById(R.id.button_save_preset_2), 2);
        mixerController.setSavePresetButton((Button) findViewById(R.id.button_save_preset_3), 3);

        mixerController.setRecallPresetButton((Button) findViewById(R.id.button_load_preset_1), 1);
        mixerController.setRecallPresetButton((Button) findViewById(R.id.button_load_preset_2), 2);
        mixerController.setRecallPresetButton((Button) findViewById(R.id.button_load_preset_3), 3);

        mixerController.setMemoryResetButton((Button) findViewById(R.id.button_reset_memory));
        restorePresetName(R.id.edit_preset_name_1, 1);
        restorePresetName(R.id.edit_preset_name_2, 2);
        restorePresetName(R.id.edit_preset_name_3, 3);

        TextView usbService = (TextView) findViewById(R.id.solo_stats_usb_service);
        mixerController.setStatsText(usbService);

        TextView banjoVersion = (TextView) findViewById(R.id.solo_version_banjo);
        mixerController.setBanjoVersionText(banjoVersion);

        TextView modelVersion = (TextView) findViewById(R.id.solo_version_model);
        mixerController.setModelVersionText(modelVersion);

        TextView bluetoothVersion = (TextView) findViewById(R.id.solo_version_bluetooth);
        mixerController.setBluetoothVersionText(bluetoothVersion);

        TextView masterVersion = (TextView) findViewById(R.id.solo_version_master);
        mixerController.setHostVersionText(masterVersion);

        TextView slaveVersion = (TextView) findViewById(R.id.solo_version_slave);
        mixerController.setDspVersionText(slaveVersion);

        // The id and setter names differ here: solo_version_taper feeds setHardwareRevisionText
        // and solo_version_hardware feeds setDeviceMapVersionText.
        TextView hardwareRevisionTextView = (TextView) findViewById(R.id.solo_version_taper);
        mixerController.setHardwareRevisionText(hardwareRevisionTextView);

        TextView modelVersionText = (TextView) findViewById(R.id.solo_version_hardware);
        mixerController.setDeviceMapVersionText(modelVersionText);

        setupFaders();

        // The null check means the BanjoTests object is created only when the field is empty; a
        // new activity instance always starts with it empty.
        if (banjoTests == null) {
            banjoTests = new BanjoTests(this);
        }
        findViewById(R.id.btnRuntimeCrashTest).setOnClickListener(new CrashTestListener(this));

        Button firmwareVersion = (Button) findViewById(R.id.buttonSoloFirmwareVersionInfo);
        // The activity is passed twice, once as the activity and once as the Context for the
        // dialog builder.
        firmwareVersion.setOnClickListener(new FirmwareInfoListener(this, this));
        // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the layout stays the
        // same in demo mode.
        firmwareVersion.setVisibility(mixerController.isDemoMode() ? View.INVISIBLE : View.VISIBLE);

        View routingCard = findViewById(R.id.solo_fx_options_card);
        routingCard.setOnClickListener(new FxOptionsCardListener(this));

        TextView modelHeading = (TextView) findViewById(R.id.solo_options_model_heading);
        String headingTmpl = getString(R.string.solo_options_model_heading);
        // Both values start empty and stay empty if the package lookup fails, in which case the
        // heading still gets set from them.
        String packageVersion = "";
        String packageBuild = "";

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageVersion = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            packageBuild = String.valueOf(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SoloActivity", "threw getting package information: " + e, e);
        }

        // The heading has two lines: the template text with " v" and the versionName, then "Build
        // " and the versionCode.
        modelHeading.setText(headingTmpl + " v" + packageVersion + "\nBuild " + packageBuild);


        findViewById(R.id.options_clear_faders).setOnClickListener(new ClearFadersListener(this));

        findViewById(R.id.solo_options_tab_block_fx).setOnClickListener(new FxBlockTabListener(this));

        findViewById(R.id.solo_options_tab_mode_page).setOnClickListener(new ModePageTabListener(this));

        findViewById(R.id.solo_options_tab_faders).setOnClickListener(new FadersTabListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the bindings after super.onDestroy releases the views that onCreate gave to the
        // controller.
        mixerController.clearBindings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded before unsubscribing; onResume compares it with the clock to decide whether to
        // show the splash.
        lastPauseTime = System.currentTimeMillis();
        // Pairs with the subscribe call in onResume, so the controller is subscribed only while
        // the activity is in front.
        mixerController.unsubscribe();
    }

    @Override
    protected void onResume() {
        super.onResume();

        StateDictator.trackScreen("Mixer.Solo");
        // The model is set before subscribe and the refresh calls below, so those act for the Solo
        // model.
        mixerController.setModel(BluetoothOrchestrator.FreePlayModel.Solo);

        final FrameLayout ofsContainer = (FrameLayout) findViewById(R.id.options_fx_container);
        ofsContainer.setVisibility(View.GONE);


        // Subscribe comes first, then the buttons, status flags and current tab are refreshed, and
        // polling starts last.
        mixerController.subscribe();
        mixerController.refreshChannelButtons();
        mixerController.resetStatusFlags();
        mixerController.showCurrentTab();
        mixerController.startPolling();

        // As in onCreate, finish() does not end this method; the splash logic and fader reset
        // below still run, and the onPause that follows the finish unsubscribes.
        if (mixerController.isDisconnected()) {
            finish();
        }


        // With lastPauseTime still 0 on the first resume, the time check is false, so the splash
        // shows whenever getScanDelay() is not 0.
        final FrameLayout layout = (FrameLayout) findViewById(R.id.solo_splash_fx);
        // The splash stays hidden when getScanDelay() is 0, or when the last pause was under
        // 10 s ago. For example, pause at t=100000 and resume at t=105000 gives 95000 < 100000, so
        // it is hidden. The same value also sets the delay before SplashFadeOut runs.
        if (mixerController.getScanDelay() == 0 || (System.currentTimeMillis() - 10000) < lastPauseTime) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            layout.setAlpha(1);
            // The Handler is created here on the thread that runs onResume, so SplashFadeOut later
            // runs on that same thread.
            Handler h = new Handler();
            h.postDelayed(new SplashFadeOut(this, layout), mixerController.getScanDelay());
        }
        // Runs at the end of every resume, after the splash decision, and is also what
        // ClearFadersListener calls.
        mixerController.resetFaderPositions();
    }

    /**
     * Close button of the options FX overlay, hooked up in onCreate.
     */
    static class OverlayCloseListener implements View.OnClickListener {
        final SoloActivity activity;

        OverlayCloseListener(SoloActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.mixerController.hideOverlay();
            // hideOverlay is called twice: once at once, and again 1500 ms later through
            // HideOverlayAgain, posted on a Handler made on the click's thread.
            new Handler().postDelayed(new HideOverlayAgain(this), 1500);
        }
    }

    /**
     * Holds the listener rather than the activity and reaches the controller through
     * owner.activity.
     */
    static class HideOverlayAgain implements Runnable {
        final OverlayCloseListener owner;

        HideOverlayAgain(OverlayCloseListener owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.activity.mixerController.hideOverlay();
        }
    }

    /**
     * Touches on the mixer container: while the overlay shows, they are taken here so they reach
     * nothing else.
     */
    static class OverlayTouchGuard implements View.OnTouchListener {
        final SoloActivity activity;

        OverlayTouchGuard(SoloActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The overlay's visibility is read on each touch instead of being stored, so it always
            // reflects the current state; returning false lets the touch go on as usual.
            return activity.findViewById(R.id.options_fx_container).getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Click handler for the runtime crash test button; banjoTests is set in onCreate before this
     * listener is attached.
     */
    static class CrashTestListener implements View.OnClickListener {
        final SoloActivity activity;

        CrashTestListener(SoloActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.banjoTests.runtimeCrashTest();
        }
    }

    /**
     * Shows the controller's firmware info in a dialog, using the Context it was given.
     */
    static class FirmwareInfoListener implements View.OnClickListener {
        final SoloActivity activity;
        final Context context;

        FirmwareInfoListener(SoloActivity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // getFirmwareInfo is called once to test for null and again for the message; when it
            // is null the click does nothing.
            if (activity.mixerController.getFirmwareInfo() != null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setMessage(activity.mixerController.getFirmwareInfo());
                // The Ok button's listener gets a reference to this listener as its owner.
                dialogBuilder.setPositiveButton("Ok", new DialogDismissListener(this));
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        }
    }

    /**
     * The firmware dialog's Ok button closes it.
     */
    static class DialogDismissListener implements DialogInterface.OnClickListener {
        final FirmwareInfoListener owner;

        DialogDismissListener(FirmwareInfoListener owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the dialog it was clicked in, which is the one passed to onClick.
            dialog.dismiss();
        }
    }

    /**
     * The FX options card opens the options FX overlay, which its close button hides again.
     */
    static class FxOptionsCardListener implements View.OnClickListener {
        final SoloActivity activity;

        FxOptionsCardListener(SoloActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The overlay is looked up again on each click rather than kept in a field.
            View overlay = activity.findViewById(R.id.options_fx_container);
            // Alpha is set to 1 before the overlay becomes visible, so it shows fully opaque
            // whatever alpha it had before.
            overlay.setAlpha(1f);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clear faders: marks the faders for reset, keeping the demo mode as it is, and moves every fader
     * to 0 dB.
     */
    static class ClearFadersListener implements View.OnClickListener {
        final SoloActivity activity;

        ClearFadersListener(SoloActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // setDemoMode gets the value isDemoMode returns, so the demo flag itself is the same
            // after the call.
            activity.mixerController.setDemoMode(activity.mixerController.isDemoMode());
            // The same reset that onResume ends with.
            activity.mixerController.resetFaderPositions();
        }
    }

    /**
     * Options tab "FX block": the FX send page of the channel pager.
     */
    static class FxBlockTabListener implements View.OnClickListener {
        final SoloActivity activity;

        FxBlockTabListener(SoloActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Opens the FX send page through the controller, which holds the pager given to it in
            // onCreate.
            activity.mixerController.openFxSendPage();
        }
    }

    /**
     * Options tab "mode page": the input tab, where the mode buttons are.
     */
    static class ModePageTabListener implements View.OnClickListener {
        final SoloActivity activity;

        ModePageTabListener(SoloActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // performClick runs the input tab button's own click handler, so switching tabs from
            // here goes through the same code as tapping that tab.
            activity.findViewById(R.id.btnTabInput).performClick();
        }
    }

    /**
     * Options tab "faders": slides the master detail panel away to show the faders.
     */
    static class FadersTabListener implements View.OnClickListener {
        final SoloActivity activity;

        FadersTabListener(SoloActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // toggleMasterDetail switches the state, so a second click undoes the first.
            activity.mixerController.toggleMasterDetail();
        }
    }

    /**
     * Fades the splash out and then removes it from the layout.
     */
    static class SplashFadeOut implements Runnable {
        final SoloActivity activity;
        final FrameLayout layout;

        SplashFadeOut(SoloActivity activity, FrameLayout layout) {
            this.activity = activity;
            this.layout = layout;
        }

        @Override
        public void run() {
            // Animates the splash alpha from 1 to 0 over 500 ms; onResume reset the alpha to 1
            // before posting this, so each fade starts from fully opaque.
            ObjectAnimator fade = ObjectAnimator.ofFloat(layout, "alpha", 1f, 0f).setDuration(500);
            fade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Setting GONE once the fade ends takes the transparent splash out of the
                    // layout, so it no longer covers the mixer.
                    layout.setVisibility(View.GONE);
                }
            });
            fade.start();
        }
    }

    /**
     * Stores an edited preset name under its key when the editor action comes.
     */
    static class PresetNameListener implements TextView.OnEditorActionListener {
        final SoloActivity activity;
        final SharedPreferences prefs;
        final String key;

        PresetNameListener(SoloActivity activity, SharedPreferences prefs, String key) {
            this.activity = activity;
            this.prefs = prefs;
            this.key = key;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // apply() stores the text under this listener's key without waiting for the write, the
            // same key restorePresetName reads from.
            prefs.edit().putString(key, v.getText().toString()).apply();
            // Returning false leaves the editor action unhandled, so the default handling for the
            // action still runs after the name is stored.
            return false;
        }
    }
}
