package com.solrenix.freeplayconnect.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrenix.freeplayconnect.MicrofaderApplication;
import com.solrenix.freeplayconnect.R;
import com.solrenix.freeplayconnect.bluetooth.BanjoCommunication;
import com.solrenix.freeplayconnect.bluetooth.BanjoListener;
import com.solrenix.freeplayconnect.bluetooth.BanjoResponse;
import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;
import com.solrenix.freeplayconnect.math.taper.PiecewiseLinearSegment;
import com.solrenix.freeplayconnect.math.taper.PiecewiseLinearTaper;
import com.solrenix.freeplayconnect.state.MixerChannel;
import com.solrenix.freeplayconnect.state.MixerState;
import com.solrenix.freeplayconnect.state.MixerStateListener;
import com.solrenix.freeplayconnect.state.StateDictator;
import com.solrenix.freeplayconnect.ui.seekbars.HorizontalSeekBar;
import com.solrenix.freeplayconnect.ui.seekbars.MidpointSeekBar;
import com.solrenix.freeplayconnect.ui.seekbars.VerticalSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * Receives device callbacks (onResponse, onStatusChanged, onDataReceived) once subscribe has
 * registered it with the orchestrator, and onStateChanged from MixerState, which the constructor
 * registers it with.
 */
public class MixerViewController implements BanjoListener, MixerStateListener {

    /**
     * Target x for hideMasterDetail; attachDetailPanel copies the panel's own x into it only while
     * it is still 0, so a non-zero value from an earlier setPanelHomeX call is kept.
     */
    private float    panelHomeX;                                           // x position of detail panel at rest (hide operation)
    /**
     * Static, so every instance shares it; each constructor rebuilds it, and a failed build leaves
     * it null for all of them. Every fader, FX send and level label conversion goes through it.
     */
    private static PiecewiseLinearTaper dbTaper;                               // levels/gains to dB's
    /**
     * First index is the meter slot used by setMeterSegments (0 to 7), second is the segment
     * within it; slots never filled by bindMeterSegments stay null and are skipped.
     */
    private ImageView[][] meterSegments = new ImageView[8][8];                 // contains segment image views on each of 8 meter channels
    private FrameLayout overlayLayout;
    private ImageButton masterDetailButton;
    private Button      ledButton;
    private Button      phaseButton;
    private Button      firstModeButton;
    private ImageButton fxToggleButton;
    private Button      secondModeButton;
    private ImageView   firstModeIcon;
    private ImageView   secondModeIcon;
    private ImageView   fxToggleIcon;
    /**
     * Last flags byte seen in a Solo status packet 4; link and headphone events are tracked only
     * when the byte differs from this, and it starts at 0.
     */
    private int         lastStatusFlags;

    private TextView statsText;
    private TextView banjoVersionText;
    private TextView dspVersionText;
    private TextView bluetoothVersionText;
    private TextView hostVersionText;
    private TextView hardwareRevisionText;
    private TextView deviceMapVersionText;
    private TextView modelVersionText;

    @Inject BluetoothOrchestrator bluetoothOrchestrator;
    @Inject MixerState            mixerState;

    private RelativeLayout detailPanel                 = null;
    private boolean        masterDetailHidden          = false;
    /**
     * While true the poll timer skips its whole tick, getScanDelay returns 0, isDisconnected
     * returns false and the factory reset event is tracked as demo.
     */
    boolean                demoMode                    = false;
    /**
     * Set by setDemoMode and consumed by resetFaderPositions, so faders are reset once per mode
     * switch.
     */
    private boolean        fadersDirty                 = false;
    /**
     * Position in this list is the index given to addChannelStrip; it doubles as the ViewPager
     * page number in scrollToStrip and switchStrip, and the strip at position 0 is the anchor
     * every slide animation moves to.
     */
    private List<ChannelStripView> channelStrips = new ArrayList<ChannelStripView>(8);
    private List<View> pages = new ArrayList<View>(0);

    private List<Button> effectButtons = new ArrayList<Button>(16);
    private List<TextView> sendLabels = new ArrayList<TextView>(0);
    private List<Button> presetButtons = new ArrayList<Button>(4);
    private List<ImageView> presetIcons = new ArrayList<ImageView>(4);
    /**
     * Parallel to presetIconsOn and indexed by preset number 0 to 3; setPresetSelection loops over
     * this array's length, so four preset buttons and icons must have been added before it runs.
     */
    private int[] presetIconsOff         = new int[] {
            2130837637,
            2130837639,
            2130837641,
            2130837643
                                                    };
    private int[] presetIconsOn          = new int[] {
            2130837638,
            2130837640,
            2130837642,
            2130837644
                                                    };
    private List<Button> tabButtons = new ArrayList<Button>(0);
    private int   currentTab             = 0;
    /**
     * One-based effect number; refreshEffectButtons highlights the button stored at position
     * effectIndex - 1, and updateSendLabels picks the effect name from its range.
     */
    private int   effectIndex            = 1;
    /**
     * Its key set is what refreshChannelButtons walks, so a channel without a bound button is
     * never restyled.
     */
    private Map<MixerChannel, Button> channelButtonMap = new HashMap<MixerChannel, Button>(0);
    /**
     * Channel number to subchannel number to MixerChannel, filled by bindChannelButton and read by
     * getChannel; a channel with several indexes appears under each of them.
     */
    private Map<Integer, Map<Integer, MixerChannel>> channelIndexMap = new HashMap<Integer, Map<Integer, MixerChannel>>();
    /**
     * Keyed by the preset value passed to setPresetButton, which is also what selectedPreset
     * holds.
     */
    private Map<Integer, Button> presetButtonMap = new HashMap<Integer, Button>(0);
    private List<Button> memoryButtons = new ArrayList<Button>(0);
    private BluetoothOrchestrator.FreePlayModel model;

    /**
     * Turns a device fader byte into dB: 0 means silence (-240), and each unsigned step above it
     * adds 0.375 dB to a base of -72 dB.
     */
    private float         decodeFaderByte(byte b) {
        int milliDb = -72000;

        if (b == 0) {
            return -240f;
        }
        // The mask reads the byte as unsigned, so the loop gives -72000 + 375 × n milli-dB; n =
        // 192 gives 0 dB, n = 1 gives -71.625 dB and n = 255 (a negative byte) gives +23.625 dB.
        for (int i = 0; i < (b & 0xFF); i++) {
            milliDb += 375;
        }
        return milliDb / 1000f;
    }

    /**
     * Mirrors what the phase button shows; updatePhaseButton rewrites it whenever the button is
     * restyled, so togglePhase always flips from the displayed state.
     */
    private boolean phaseInverted          = false;
    private List<ImageView> modeIcons = new ArrayList<ImageView>(0);
    /**
     * Indexed by a status byte from Solo status packet 4 after values of 4 and above are clamped
     * to 3.
     */
    private int[] statusIcons             = new int[] {
            2130837601,
            2130837602,
            2130837603,
            2130837604
                                                     };
    boolean       firstModeOn             = false;
    boolean       secondModeOn            = false;
    boolean       fxEnabled               = false;
    /**
     * Starts true, so the LED button's first tap sends false to setMonitor.
     */
    boolean       ledOn                   = true;
    private List<VerticalSeekBar> faders = new ArrayList<VerticalSeekBar>(0);
    /**
     * Value sent through setFootswitchType by setPresetButton and highlighted by
     * updatePresetButtons; it is separate from the global EQ preset that setPresetSelection shows.
     */
    int           selectedPreset          = 0;
    /**
     * Channel to vertical fader; setFaderLevel moves faders through this map, so a fader added for
     * an unbound channel is not found by its channel.
     */
    private Map<MixerChannel, VerticalSeekBar> faderMap = new HashMap<MixerChannel, VerticalSeekBar>(0);
    private Map<MixerChannel, SeekBar> fxSendMap = new HashMap<MixerChannel, SeekBar>(0);
    /**
     * Channel number as given to addEqSeekBar, then band number, to the EQ seekbar; setEqProgress
     * reads it with the same two keys.
     */
    private Map<Integer, Map<Integer, SeekBar>> eqMap = new HashMap<Integer, Map<Integer, SeekBar>>(0);
    /**
     * Meter frames shown since the last poll tick; a combined meter packet adds four, and the poll
     * timer uses it to decide whether the mixer is talking, then resets it.
     */
    int           meterPacketCount        = 0;
    /**
     * Raw bytes counted by onDataReceived, reported and reset by the poll timer each second.
     */
    int           bytesReceived           = 0;
    /**
     * Null until a Firmware response arrives; getFirmwareInfo returns it as is.
     */
    private String firmwareInfo;


    /**
     * Builds the PiecewiseLinearTaper that maps fader positions to dB and
     * back, then registers as listener of the mixer state.
     */
    public MixerViewController(Context context) {
        ((MicrofaderApplication) context).inject(this);
        // Each segment pairs a taper position with a dB value: position 0 is -240 dB (shown as
        // minus infinity by the level labels), 0.05 is -36, 0.3 is -12, 0.5 is 0, 0.7 is +6 and
        // 1.0 is +12, with -240 and 12 given as the bounds.
        try {
            dbTaper = PiecewiseLinearTaper.create(
                                             -240f,
                                             12.0f,
                                             new PiecewiseLinearSegment[] {
                                                     PiecewiseLinearSegment.of(0.0f, -240.0f),
                                                     PiecewiseLinearSegment.of(0.05f, -36.0f),
                                                     PiecewiseLinearSegment.of(0.3f, -12.0f),
                                                     PiecewiseLinearSegment.of(0.5f, 0.0f),
                                                     PiecewiseLinearSegment.of(0.7f, +6.0f),
                                                     PiecewiseLinearSegment.of(1.0f, +12.0f)
                            });
        } catch (Exception e) {
            // On failure dbTaper stays null; isTaperReady reports this, and every method that
            // converts between progress and dB dereferences it.
            Log.e("MixerViewController", "Fatal exception instantiating PiecewiseLinearTaper in MixerViewController." + e, e);
            dbTaper = null;
        }
        // Needs the injection at the start of the constructor to have filled mixerState, otherwise
        // this call has nothing to register on.
        mixerState.setListener(this);
    }


    /**
     * When top panel buttons are auto-refreshed, set the LED button
     */
    final void updateLedButton() {
        // The label names the action the next tap performs, so the button reads "LED Off" while
        // the LED is on.
        if (ledOn) {
            ledButton.setText("LED Off");
            ledButton.setBackgroundResource(2130837626);
        } else {
            ledButton.setText("LED On");
            ledButton.setBackgroundResource(2130837625);
        }
    }


    /**
     * When top panel buttons are auto-refreshed, update the preset selector
     */
    private void updatePresetButtons() {
        // Every preset button is cleared first and then only the one for selectedPreset is lit; a
        // value with no button leaves all of them cleared.
        for (Button bt : presetButtonMap.values()) {
            bt.setBackgroundResource(2130837625);
        }
        Button selected = presetButtonMap.get(selectedPreset);
        if (selected != null) {
            selected.setBackgroundResource(2130837626);
        }
    }


    /**
     * When top panel buttons are auto-refreshed, set the FX phones override
     * button
     */
    final void updateFxToggle() {
        // The icon view is shown only while the override is on, matching the button's lit
        // background.
        if (fxEnabled) {
            fxToggleButton.setImageResource(2130837656);
            fxToggleButton.setBackgroundResource(2130837626);
            fxToggleIcon.setVisibility(View.VISIBLE);
        } else {
            fxToggleButton.setImageResource(2130837655);
            fxToggleButton.setBackgroundResource(2130837625);
            fxToggleIcon.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Refreshes all channel strips and mixer controls from the mixer state and
     * sends the values via Bluetooth.
     */
    final void refreshAllChannels() {
        // For each channel the screen and the device get the same value in turn; recall and memory
        // reset call this so the hardware matches the restored MixerState.
        for (MixerChannel channel : mixerState.getChannels()) {
            styleToggleButton(channelButtonMap.get(channel), channel.isMuted());
            bluetoothOrchestrator.updateChannelGain(channel);
            setFaderLevel(channel, channel.getGain());
            bluetoothOrchestrator.sendChannelGain(channel, channel.getGain());
            // A channel with no stored FX gain is drawn at 0 dB, which the taper places at
            // position 0.5, so its send bar lands on progress 50.
            setFxSendProgress(channel, channel.getFxGain() != null ? channel.getFxGain() : 0);
            bluetoothOrchestrator.sendChannelLevel(channel);
            // Only band 1 is checked; when it has a value, bands 2 and 3 are read as well,
            // otherwise all three are drawn at the default.
            if (channel.getEqGain(1) != null) {
                setEqProgress(channel.getChannelIndexes().get(0).channel,
                              1,
                              channel.getEqGain(1));
                setEqProgress(channel.getChannelIndexes().get(0).channel,
                              2,
                              channel.getEqGain(2));
                setEqProgress(channel.getChannelIndexes().get(0).channel,
                              3,
                              channel.getEqGain(3));
            } else {
                // The default byte 12 converts through byteToProgress to progress 50, the middle
                // of the bar; the bars are keyed by the channel number of the channel's first
                // index.
                setEqProgress(channel.getChannelIndexes().get(0).channel, 1, 12);
                setEqProgress(channel.getChannelIndexes().get(0).channel, 2, 12);
                setEqProgress(channel.getChannelIndexes().get(0).channel, 3, 12);
            }
            // All three bands are sent whether or not values were stored, after the bars have been
            // moved.
            bluetoothOrchestrator.setChannelEq(channel, 1);
            bluetoothOrchestrator.setChannelEq(channel, 2);
            bluetoothOrchestrator.setChannelEq(channel, 3);
        }

        // mixer section
        bluetoothOrchestrator.setFeedbackEliminator(mixerState.isFeedbackState());
        // updatePhaseButton also writes phaseInverted, so a later togglePhase starts from the
        // restored value.
        updatePhaseButton(mixerState.isFeedbackState());
        // The mode flags are copied from state before updateModeButtons, which draws straight from
        // these fields.
        firstModeOn = mixerState.isSideMonitorLeft();
        secondModeOn = mixerState.isSideMonitorRight();
        bluetoothOrchestrator.setSideMonitor(firstModeOn, secondModeOn);
        updateModeButtons();

        bluetoothOrchestrator.setEffectType(mixerState.getChannelFx());
        // Moves the effect buttons and labels only; the device was told on the line above and the
        // state already holds the value.
        setEffectIndex(mixerState.getChannelFx());
        bluetoothOrchestrator.setEqType(mixerState.getGlobalEq());
        setPresetSelection(mixerState.getGlobalEq());
        // The field is updated before updateFxToggle because that method draws from it.
        fxEnabled = mixerState.isPhonesOverride();
        bluetoothOrchestrator.setPhonesOverride(fxEnabled);
        updateFxToggle();

    }


    /**
     * When top panel buttons are auto-refreshed, set the Mode flags.
     */
    final void updateModeButtons() {
        /*
         * Update UI buttons to reflect local mixer state.
         */
        if (firstModeOn) {
            // A lit mode shows white text on the on background and the on icon; the two modes are
            // drawn independently from their own flags.
            firstModeButton.setTextColor(Color.parseColor("#ffffff"));
            firstModeButton.setBackgroundResource(2130837620);
            firstModeIcon.setImageResource(2130837668);
        } else {
            firstModeButton.setTextColor(Color.parseColor("#000000"));
            firstModeButton.setBackgroundResource(2130837619);
            firstModeIcon.setImageResource(2130837667);
        }
        if (secondModeOn) {
            secondModeButton.setTextColor(Color.parseColor("#ffffff"));
            secondModeButton.setBackgroundResource(2130837620);
            secondModeIcon.setImageResource(2130837670);
        } else {
            secondModeButton.setTextColor(Color.parseColor("#000000"));
            secondModeButton.setBackgroundResource(2130837619);
            secondModeIcon.setImageResource(2130837669);
        }
    }


    private void reportModelToState() {
        // Any other model, or no model set through setModel, tracks no screen.
        if (model == BluetoothOrchestrator.FreePlayModel.Boom) {
            StateDictator.trackScreen("Mixer.Boom");
        }
        if (model == BluetoothOrchestrator.FreePlayModel.Solo) {
            StateDictator.trackScreen("Mixer.Solo");
        }
    }


    /**
     * Toggles the phase state, stores it and sends it via Bluetooth.
     */
    final void togglePhase() {
        // Order is state, then device, then button; updatePhaseButton writes the same value back
        // into phaseInverted.
        phaseInverted = !phaseInverted;                                        // toggle inverted
        mixerState.setFeedbackState(phaseInverted);
        bluetoothOrchestrator.setFeedbackEliminator(phaseInverted);                         // pass to Bluetooth
        updatePhaseButton(phaseInverted);
    }


    /**
     * Only changes made by the user's finger reach the listener; setProgress calls made while
     * applying device packets report fromUser false, so they never echo back over Bluetooth.
     * onStopTrackingTouch calls the listener without the null check used here.
     */
    public static SeekBar.OnSeekBarChangeListener createSeekBarListener(final FaderListener listener) {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null && fromUser) {
                    listener.onProgress(progress);
                }
            }


            public void onStartTrackingTouch(SeekBar seekBar) {
            }


            public void onStopTrackingTouch(SeekBar seekBar) {
                // Called when the finger lifts; level and switch listeners use it to put their
                // label back.
                listener.onRelease();
            }
        };
    }


    /**
     * Set a channel level - if the channel is not muted, its state and fader
     * are updated.
     */
    private void setChannelLevel(int channelIndex, int levelFlag, float level) {
        // Drops the level when no channel is bound for the pair or when the channel is muted,
        // leaving its gain and fader unchanged; otherwise the gain is stored and the fader moved
        // without a Bluetooth echo.
        MixerChannel mixChan = getChannel(channelIndex, levelFlag);
        if (mixChan != null && !mixChan.isMuted()) {
            mixChan.unmute();
            mixChan.setGain(level);
            setFaderLevel(mixChan, level);
        }
    }


    /**
     * Move an EQ seekbar to the position matching the device's EQ value.
     */
    private void setEqProgress(int channelIndex, int band, int byteValue) {
        // Byte 12 becomes progress 50 and byte 3 becomes 12; an unknown channel number or band is
        // ignored.
        int progress = byteToProgress(byteValue);
        Map<Integer, SeekBar> bandMap = eqMap.get(channelIndex);
        if (bandMap != null) {
            SeekBar sk = bandMap.get(band);
            if (sk != null)
                sk.setProgress(progress);
        }
    }


    /**
     * update a button's selected on/off style
     */
    private void styleToggleButton(Button button, boolean selected) {
        // Used for mute buttons, where selected means muted: white text on the muted background,
        // black text otherwise.
        if (selected) {
            button.setTextColor(Color.parseColor("#ffffff"));
            button.setBackgroundResource(2130837627);
        } else {
            button.setTextColor(Color.parseColor("#000000"));
            button.setBackgroundResource(2130837625);
        }
    }


    /**
     * update the channel's FX send seekbar from a dB level
     */
    private void setFxSendProgress(MixerChannel channel, float level) {
        // The dB value becomes a taper position times 100, truncated; 0 dB gives 50 and -240 dB
        // gives 0. A channel with no bound send bar, including a null channel, is only logged.
        int progress = (int) (dbTaper.positionOf(level) * 100);
        SeekBar skb = fxSendMap.get(channel);
        if (skb == null) {
            Log.d("MixerViewController", "no FX send seekbar found for channel: " + channel + ", hmmm...");
            return;
        }
        skb.setProgress(progress);
    }


    /**
     * Add the vertical seekbar to a list so we can easily reset them all at
     * once.
     */
    private void registerFader(VerticalSeekBar skb) {
        // resetFaderPositions walks this list, so only faders registered here are reset.
        faders.add(skb);
    }


    /**
     * Takes one frame of eight meter values and lights segments for the connected model's layout;
     * a value below 0 or above 8 leaves its meter unchanged.
     */
    private void handleMeterLevels(int[] bytes) {
        int meter1 = bytes[0];
        int meter2 = bytes[1];
        int meter3 = bytes[2];
        int meter4 = bytes[3];

        int meter5 = bytes[4];
        int meter6 = bytes[5];
        int meter7 = bytes[6];
        int meter8 = bytes[7];

        // Five meters: slots 0 and 1 take the first two values, slot 2 the fifth, slot 3 the
        // seventh and slot 4 the sixth; the third, fourth and eighth values are not drawn.
        if (bluetoothOrchestrator.getModel() == BluetoothOrchestrator.FreePlayModel.Boom) {
            setMeterSegments(0, meter1);
            setMeterSegments(1, meter2);
            setMeterSegments(2, meter5);
            setMeterSegments(3, meter7);
            setMeterSegments(4, meter6);
        }

        // Eight meters: slots 0 to 4 take values one to five, then slots 5, 6 and 7 take the
        // seventh, eighth and sixth values.
        if (bluetoothOrchestrator.getModel() == BluetoothOrchestrator.FreePlayModel.Solo) {
            setMeterSegments(0, meter1);
            setMeterSegments(1, meter2);
            setMeterSegments(2, meter3);
            setMeterSegments(3, meter4);
            setMeterSegments(4, meter5);
            setMeterSegments(5, meter7);
            setMeterSegments(6, meter8);
            setMeterSegments(7, meter6);
        }

        // Counted for every frame, even for a model that draws nothing, so the poll timer still
        // sees traffic.
        meterPacketCount++;
    }


    /**
     * The label's text at creation time is kept and put back on release, so the label shows dB
     * only while the fader is held.
     */
    private FaderListener createLevelListener(final MixerChannel channel, final TextView textView) {
        final CharSequence orig = textView.getText();
        return new FaderListener() {

            public void onRelease() {
                textView.setText(orig);
            }


            public void onProgress(int progress) {
                float level = faderToDb(progress);
                bluetoothOrchestrator.sendChannelGain(channel, level);
                // Values within 0.5 dB of zero show as "0  dB"; above that a plus sign is added,
                // e.g. progress 70 reaches the +6 breakpoint and shows "+6  dB".
                String dB = level > 0.5f ? "+%.0f  dB" : level < -0.5 ? "%.0f  dB" : "0  dB";
                // Only the exact bottom value -240 shows as minus infinity; the device receives
                // the gain before the label changes.
                textView.setText(level > -240f ? String.format(dB, level) : "-\u221e dB");

            }
        };

    }


    /**
     * The button is restyled from the new flag, and updateChannelGain is given the channel after
     * its mute flag changed.
     */
    private void toggleChannelMute(MixerChannel channel) {
        channel.toggleMuted();
        styleToggleButton(channelButtonMap.get(channel), channel.isMuted());
        bluetoothOrchestrator.updateChannelGain(channel);
    }


    /**
     * Progress is the taper position times 100, e.g. -12 dB gives 30; a channel with no fader in
     * faderMap is skipped.
     */
    private void setFaderLevel(MixerChannel channel, float level) {
        VerticalSeekBar skb = faderMap.get(channel);
        if (skb != null) {
            skb.setProgress((int) (dbTaper.positionOf(level) * 100));
        }
    }


    private void updatePhaseButton(boolean on) {
        // The flag follows what is shown, so the next tap sends the other state.
        phaseInverted = on;
        // Same two styles as the mode buttons; only the colours and backgrounds change here.
        if (on) {
            phaseButton.setTextColor(Color.parseColor("#ffffff"));
            phaseButton.setBackgroundResource(2130837620);
        } else {
            phaseButton.setTextColor(Color.parseColor("#000000"));
            phaseButton.setBackgroundResource(2130837619);
        }
    }


    /**
     * Same styles as styleToggleButton, used when device packets change mute flags.
     */
    private void updateChannelButton(MixerChannel channel) {
        // six-packs
        Button b = channelButtonMap.get(channel);
        if (channel.isMuted()) {
            b.setTextColor(Color.parseColor("#ffffff"));
            b.setBackgroundResource(2130837627);
        } else {
            b.setTextColor(Color.parseColor("#000000"));
            b.setBackgroundResource(2130837625);
        }
    }

    /**
     * True from the start of focusStrip or restoreStrips until getAnimationDelay later;
     * toggleStrip ignores taps while it is set so animations do not overlap.
     */
    boolean             transitioning = false;
    /**
     * The strip currently shown in detail, or null; switchStrip replaces it when the user swipes
     * pages.
     */
    ChannelStripView selectedStrip = null;


    /**
     * Brings all strips back to full view and their home positions.
     */
    private void restoreStrips(ChannelStripView except) {
        // Cleared only by the delayed runnable below, once the slides have had time to end.
        transitioning = true;

        for (final ChannelStripView cs : channelStrips) {

            // Runs for every strip, focused or not, before the fade and slide logic.
            cs.restoreDetailIcon();

            // Alpha below 1 marks strips that focusStrip faded out; only those are re-enabled,
            // shown and faded back in over 400 ms.
            if (cs.getAlpha() < 1.0f) {

                // re-enable the detail button
                cs.enableDetailButton();

                // visible
                cs.setVisibility(View.VISIBLE);

                // fade
                ObjectAnimator alpha = ObjectAnimator.ofFloat(cs, "alpha", new float[] { 0.0f, 1.0f });
                alpha.setDuration(400);
                alpha.start();

            }

            // animate to home position
            if (channelStrips.indexOf(cs) > 0) {
                // Strip 0 stays in place; every other strip slides from wherever it is to its
                // original x over 500 ms.
                ObjectAnimator homeSlide = ObjectAnimator.ofFloat(cs,
                                                                  "x",
                                                                  new float[] { cs.getX(),
                                                                               cs.getOriginalX() });
                homeSlide.setDuration(500);
                homeSlide.start();
            }

        }
        // After the same 500 ms the slides take, the ViewPager is hidden and taps on strips are
        // accepted again.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                transitioning = false;
                // hide the viewpager
                viewPager.setVisibility(View.INVISIBLE);
            }
        }, getAnimationDelay());

    }

    /**
     * Matches the 500 ms slide duration used by focusStrip and restoreStrips, so the transitioning
     * flag clears when the slides end.
     */
    protected static int getAnimationDelay() {
        return 500;
    }

    /**
     * Set by attachViewPager; shown by focusStrip and hidden again at the end of restoreStrips.
     */
    ViewPager viewPager;


    /**
     * Progress 30 becomes position 0.3, which the breakpoints map to -12 dB; progress 0 gives -240
     * dB.
     */
    private float faderToDb(int progress) {
        return dbTaper.valueAt(((float) progress) / 100);
    }


    /**
     * Screen first, then stored state, then the device; the value is the zero-based preset index
     * that setPresetSelection highlights.
     */
    private void selectPreset(int preset) {
        setPresetSelection(preset);
        mixerState.setGlobalEq(preset);
        bluetoothOrchestrator.setEqType(preset);
    }


    /**
     * 4.1666665 is about 100 / 24, so progress 0 to 100 maps to EQ bytes 0 to 24 with truncation;
     * progress 50 gives 12 and progress 30 gives 7.
     */
    private final static float progressToByteMultiple = 4.1666665f;


    private int progressToByte(int progress) {
        return (int) (progress / progressToByteMultiple);
    }


    /**
     * Same ratio in reverse, truncated: byte 12 gives progress 50 and byte 3 gives 12, so a byte
     * and its progress do not always convert back to the same value.
     */
    private final static float byteToProgressMultiple = 4.1666665f;


    private int byteToProgress(int byteValue) {
        return (int) (byteValue * byteToProgressMultiple);
    }

    /**
     * The label last passed to createSendListener; updateSendLabels writes the effect name into
     * it.
     */
    private TextView primaryEffectLabel;


    /**
     * Changes only what the screen shows; selectEffect adds the stored state and the Bluetooth
     * command on top of this.
     */
    private void setEffectIndex(int index) {
        effectIndex = index;
        refreshEffectButtons();
        updateSendLabels();
    }

    private TextView secondaryEffectLabel;


    /**
     * The tracked event is sent before any view changes; index must be a valid position in pages.
     */
    final void selectTab(int index) {
        StateDictator.trackEvent("mixer.masterDetailPageSelected", String.valueOf(index));
        currentTab = index;
        updateTabButtons();
        // The chosen page is raised and shown, then every other page is hidden, so exactly one
        // page is visible afterwards.
        pages.get(index).bringToFront();
        pages.get(index).setVisibility(View.VISIBLE);
        for (int i = 0; i < pages.size(); i++) {
            if (i != index) {
                pages.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stores the new send gain on the channel before sendChannelLevel, which is handed only the
     * channel.
     */
    public FaderListener createFxSendListener(final MixerChannel channel) {
        return new FaderListener() {

            public void onRelease() {
            }


            public void onProgress(int progress) {
                float db = faderToDb(progress);
                channel.setFxGain(db);
                bluetoothOrchestrator.sendChannelLevel(channel);
            }
        };
    }


    /**
     * Turns drag progress into an EQ byte for one band, stores it on the channel, then has the
     * orchestrator send that band.
     */
    public FaderListener createEqListener(final MixerChannel channel, final int band) {
        return new FaderListener() {

            public void onRelease() {
            }


            public void onProgress(int progress) {
                // Progress 30 becomes byte 7 and progress 50 becomes 12; the byte is stored before
                // setChannelEq reads the channel.
                int byteVal = progressToByte(progress);
                channel.setEqGain(band, byteVal);
                bluetoothOrchestrator.setChannelEq(channel, band);
            }
        };
    }


    /**
     * Creating the listener also makes textView the primary effect label, so the last send bar set
     * up decides which label updateSendLabels rewrites.
     */
    public FaderListener createSendListener(final MixerChannel channel, final TextView textView) {

        this.primaryEffectLabel = textView;

        return new FaderListener() {

            public void onRelease() {
                // Replaces the dB text shown while dragging with the current effect name.
                updateSendLabels();
            }


            public void onProgress(int progress) {
                float db = faderToDb(progress);
                bluetoothOrchestrator.sendChannelGain(channel, db);
                String dB = db > 0.5f ? "+%.0f  dB" : db < -0.5 ? "%.0f  dB" : "0  dB";
                textView.setText(db > -240f ? String.format(dB, db) : "-\u221e dB");
            }
        };
    }


    /**
     * While the bar moves the dB label replaces switchImage; releasing swaps them back and hides
     * the label.
     */
    public FaderListener createSwitchListener(final MixerChannel channel, final TextView textView, final View switchImage) {
        return new FaderListener() {

            public void onRelease() {
                textView.setVisibility(View.INVISIBLE);
                switchImage.setVisibility(View.VISIBLE);
            }


            public void onProgress(int progress) {
                float db = faderToDb(progress);
                bluetoothOrchestrator.sendChannelGain(channel, db);
                String dB = db > 0.5f ? "+%.0f  dB" : db < -0.5 ? "%.0f  dB" : "0  dB";
                textView.setText(db > -240f ? String.format(dB, db) : "-\u221e dB");
                textView.setVisibility(View.VISIBLE);
                switchImage.setVisibility(View.INVISIBLE);
            }
        };
    }


    @Override
    public void onStateChanged() {
        // re-style all memory store buttons as inactive
        for (Button bt : memoryButtons) {
            // Every memory button is reset to the idle style; the button at list position p is
            // enabled only if mixerState has preset p + 1, so the order in which
            // setMemoryResetButton and setRecallPresetButton add buttons decides which preset each
            // one is checked against.
            bt.setTextColor(bt.getResources().getColorStateList(2131427400));
            bt.setBackgroundResource(2130837625);
            // if the preset is not occupied, disable the button
            bt.setEnabled(mixerState.hasPreset(memoryButtons.indexOf(bt) + 1));
        }
    }

    /**
     * Takes priority over attachDetailPanel's own reading whenever the value is not 0.
     */
    public void setPanelHomeX(float x) {
        panelHomeX = x;
    }


    /**
     * Screen, then stored state, then device; the index is one-based like effectIndex.
     */
    public void selectEffect(int index) {
        setEffectIndex(index);
        mixerState.setChannelFx(index);
        bluetoothOrchestrator.setEffectType(index);
    }


    /**
     * Adding 0.9 before truncating lights a segment once the level is within 0.1 of it: 2.2
     * becomes 3.1, so three segments light.
     */
    public void setMeterLevel(int segmentIndex, float levelScalar) {
        setMeterSegments(segmentIndex, (int) (0.9f + levelScalar)); // bias toward the next segment
    }

    /**
     * Unlit segments stay visible but dimmed rather than hidden.
     */
    private static final float DEFAULT_SEGMENT_ALPHA = 0.4f;


    /**
     * Lights the first numberOfSegmentsOn slots of one meter and dims the rest, so every call
     * redraws the whole meter.
     */
    public void setMeterSegments(int firstSegmentIndex, int numberOfSegmentsOn) {

        // Accepts 0 to 8 segments; negative values from signed bytes and values of 9 or more leave
        // the meter as it was.
        if (numberOfSegmentsOn < 0 || numberOfSegmentsOn >= 9)
            return;                                 // can't turn on more/less
        // segments than we have

        // turn on the segments between 0 and count-1
        for (int i = 0; i < 8; i++) {
            // Slots that bindMeterSegments never filled are skipped instead of failing.
            if (meterSegments[firstSegmentIndex][i] != null) {
                if (i < numberOfSegmentsOn) {
                    meterSegments[firstSegmentIndex][i].setAlpha(1f);
                } else {
                    meterSegments[firstSegmentIndex][i].setAlpha(DEFAULT_SEGMENT_ALPHA);
                }
            }
        }

    }


    public void bindMeterSegments(int channelIndex, View meterGroup) {
        // Slot 0 takes the view with id segment8 and slot 7 takes segment1, so lighting the first
        // slots lights the ids in descending order.
        meterSegments[channelIndex][0] = (ImageView) meterGroup.findViewById(R.id.segment8);
        meterSegments[channelIndex][1] = (ImageView) meterGroup.findViewById(R.id.segment7);
        meterSegments[channelIndex][2] = (ImageView) meterGroup.findViewById(R.id.segment6);
        meterSegments[channelIndex][3] = (ImageView) meterGroup.findViewById(R.id.segment5);
        meterSegments[channelIndex][4] = (ImageView) meterGroup.findViewById(R.id.segment4);
        meterSegments[channelIndex][5] = (ImageView) meterGroup.findViewById(R.id.segment3);
        meterSegments[channelIndex][6] = (ImageView) meterGroup.findViewById(R.id.segment2);
        meterSegments[channelIndex][7] = (ImageView) meterGroup.findViewById(R.id.segment1);
    }

    public void addEffectButton(final int effect, Button button) {
        // Effects are numbered from 1 and stored at effect - 1; List.add with an index beyond the
        // current size throws, so buttons must be added in increasing order with no gaps.
        effectButtons.add(effect - 1, button);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                selectEffect(effect);
            }
        });
    }

    public void addPresetButton(final int preset, Button button, ImageView icon) {
        // Presets are numbered from 0 and both lists use that index, so buttons and icons must be
        // added in order 0, 1, 2, 3.
        presetButtons.add(preset, button);
        presetIcons.add(preset, icon);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                selectPreset(preset);
            }
        });
    }


    public void addModeIcon(int index, ImageView icon) {
        // Same ordering rule as the other indexed lists; status packet 4 reads positions 0, 1 and
        // 2.
        modeIcons.add(index, icon);
    }


    public void addChannelStrip(int index, ChannelStripView channelStrip) {
        // Same ordering rule; the index given here is the page number used by scrollToStrip and
        // switchStrip.
        channelStrips.add(index, channelStrip);
    }


    public void attachViewPager(ViewPager viewpager) {
        // The ViewPager's selected page drives which strip is shown while a strip is focused.
        this.viewPager = viewpager;
        // Keeps pages within 10 of the current one attached, so the child count that nextPage,
        // previousPage and openFxSendPage treat as the page count covers every page for up to 11
        // pages.
        this.viewPager.setOffscreenPageLimit(10);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }


            public void onPageScrolled(int index, float offset, int l) {
            }


            public void onPageSelected(int index) {
                // Only the selected page matters; scroll progress and state changes are ignored.
                switchStrip(index);
            }
        });
    }

    public void setLedButton(Button button) {
        // The button is stored before the listener is set, since updateLedButton restyles it.
        ledButton = button;
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ledOn = !ledOn;
                // The flag flips first, so the device, the label and the tracked event all get the
                // new value.
                bluetoothOrchestrator.setMonitor(ledOn);
                updateLedButton();
                StateDictator.trackEvent("banjo.setFrontPanelLED", ledOn ? "On" : "Off");
            }

        });
    }

    public void setPresetButton(final Button button, final int preset) {
        // Several calls build the map that updatePresetButtons and the click handler below walk.
        presetButtonMap.put(preset, button);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                selectedPreset = preset;

                // The device is told before the buttons are restyled; unlike the global EQ
                // presets, this choice is not stored in MixerState.
                bluetoothOrchestrator.setFootswitchType(selectedPreset);

                // unselect all
                for (Button bt : presetButtonMap.values()) {
                    bt.setBackgroundResource(2130837625);
                }

                // select this button
                button.setBackgroundResource(2130837626);
            }

        });
    }

    public void setPhaseButtons(Button phase, Button dynamicFeedback) {
        // The phase button is required and stored for updatePhaseButton; the second button is
        // optional.
        phaseButton = phase;
        phase.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                togglePhase();
            }

        });
        // When given, it asks the orchestrator to clear the feedback eliminator and tracks that
        // action; no local state changes.
        if (dynamicFeedback != null) {
            dynamicFeedback.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    bluetoothOrchestrator.clearFeedbackEliminator();
                    StateDictator.trackAction("banjo.clearFeedbackEliminator");
                }

            });
        }
    }


    public void setFirstModeButton(Button button1, ImageView icon) {
        // Button and icon are stored before the listener so updateModeButtons can restyle them.
        firstModeButton = button1;
        firstModeIcon = icon;
        button1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // toggle the one pressed
                firstModeOn = !firstModeOn;
                // update UI
                updateModeButtons();
                // update state
                mixerState.setSideMonitors(firstModeOn, secondModeOn);
                // Both mode flags go to state and device together, so the mode not pressed keeps
                // its current value.
                bluetoothOrchestrator.setSideMonitor(firstModeOn, secondModeOn);

            }

        });
    }


    public void setSecondModeButton(Button button2, ImageView icon) {
        // Same as setFirstModeButton but toggling the second flag.
        secondModeButton = button2;
        secondModeIcon = icon;
        button2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // toggle the one pressed
                secondModeOn = !secondModeOn;
                // update UI
                updateModeButtons();
                // update state
                mixerState.setSideMonitors(firstModeOn, secondModeOn);
                // Both flags are sent, matching the call made by the first mode button.
                bluetoothOrchestrator.setSideMonitor(firstModeOn, secondModeOn);

            }

        });
    }

    /**
     * Binds a channel's mute button and registers the channel with MixerState and channelIndexMap;
     * faders, sends and EQ bars added later find their channel through this map.
     */
    public void bindChannelButton(Button button, final MixerChannel channel) {
        // map to the channel that was passed
        channelButtonMap.put(channel, button);
        // The channel is added to MixerState here, so refreshAllChannels and presets only know
        // channels that have a bound button.
        mixerState.addChannel(channel);
        // build channel index lookup regardless of stereo/mono
        for (MixerChannel.ChannelIndex ci : channel.getChannelIndexes()) {
            // Inner maps are created on demand, so a channel number appears once however many
            // subchannels refer to it.
            Map<Integer, MixerChannel> subchannelMap = channelIndexMap.get(ci.channel);
            if (subchannelMap == null) {
                subchannelMap = new HashMap<Integer, MixerChannel>(0);
                channelIndexMap.put(ci.channel, subchannelMap);
            }
            // The first channel bound to a channel and subchannel pair keeps it; a later channel
            // with the same pair is not reachable through getChannel.
            if (!subchannelMap.containsKey(ci.subchannel)) {
                subchannelMap.put(ci.subchannel, channel);
            }
        }
        // bind the click event
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                toggleChannelMute(channel);
            }
        });
    }


    /**
     * Bind overlay to controller
     * 
     * @param overlayLayout
     */
    public void setOverlayLayout(FrameLayout overlayLayout) {
        // The overlay's context must be an Activity, because the poll timer casts it to one to
        // reach the UI thread.
        this.overlayLayout = overlayLayout;
    }


    /**
     * Bind master detail button, its image changes as the panel is shown or
     * hidden
     * 
     * @param master
     */
    public void setMasterDetailButton(ImageButton master) {
        // Each tap flips between showing and hiding through toggleMasterDetail.
        masterDetailButton = master;
        masterDetailButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                toggleMasterDetail();
            }

        });
    }


    /**
     * Button and icon are stored before the listener because updateFxToggle restyles both.
     */
    public void setFxToggle(ImageButton toggle, ImageView icon) {
        fxToggleButton = toggle;
        fxToggleIcon = icon;
        toggle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The flag flips first, so the drawn state, MixerState and the device all get the
                // same new value.
                fxEnabled = !fxEnabled;
                updateFxToggle();
                mixerState.setPhonesOverride(fxEnabled);
                bluetoothOrchestrator.setPhonesOverride(fxEnabled);
            }

        });
    }


    /**
     * Stores the panel that showMasterDetail and hideMasterDetail slide.
     */
    public void attachDetailPanel(RelativeLayout transformPanel) {
        detailPanel = transformPanel;
        // A home of 0 means none was set; the panel's current x is then used as the resting
        // position.
        if (panelHomeX == 0)
            panelHomeX = transformPanel.getX();
        // Returning true consumes every touch, so taps on the panel never reach the views beneath
        // it.
        detailPanel.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return true; // eat em all
            }

        });
    }


    /**
     * One of seven labels the Firmware response writes to; all of them must be set before such a
     * response arrives.
     */
    public void setBanjoVersionText(TextView banjoVersion) {
        banjoVersionText = banjoVersion;
    }


    /**
     * Each response type is tested by its own if, so a response runs only the branch matching its
     * type; branches read fields by fixed byte offsets.
     */
    @Override
    public void onResponse(BanjoResponse response) {
        if (response.getType() == BanjoResponse.ResponseType.Firmware) {
            // Bytes 4 to 7 joined with dots; each byte is signed, so values above 127 print as
            // negative numbers.
            String bv = "" + response.getByte(4) + "." + response.getByte(5) + "." + response.getByte(6) + "." + response.getByte(7);
            String mv = "";
            // Bytes 8 to 11 are read as four characters; the resulting text is compared with
            // "SOLO" below.
            for (int i = 8; i < 12; i++) {
                mv += ((char) response.getByte(i));
            }
            String dv = "" + response.getByte(12) + "." + response.getByte(13) + "." + response.getByte(14) + "." + response.getByte(15);
            // Bytes 16 to 19 form two 16-bit big-endian numbers: bytes 0x01 0x02 then 0x00 0x05
            // give "258.5".
            String hv = "" + (((response.getByte(16) & 0xFF) << 8) | (response.getByte(17) & 0xFF)) + "."
                        + (((response.getByte(18) & 0xFF) << 8) | (response.getByte(19) & 0xFF));

            String dspv = "" + (((response.getByte(20) & 0xFF) << 8) | (response.getByte(21) & 0xFF)) + "."
                          + (((response.getByte(22) & 0xFF) << 8) | (response.getByte(23) & 0xFF));
            // Bytes 24 to 27 form two 16-bit big-endian numbers by default.
            int app = ((response.getByte(24) & 0xFF) << 8) | (response.getByte(25) & 0xFF);
            int stack = ((response.getByte(26) & 0xFF) << 8) | (response.getByte(27) & 0xFF);
            if (mv.equals("SOLO")) {
                // For the "SOLO" model text, the two values come from single bytes 27 and 26
                // instead, each read as a signed byte.
                app = response.getByte(27); // flip
                stack = response.getByte(26); // flip
            }
            String btv = "" + app + "." + stack;

            // A signed byte, printed as a number in both the label and firmwareInfo.
            byte hardwarev = response.getByte(40);
            // Every version label is written without a null check, so all setters must have run
            // first.
            banjoVersionText.setText("Banjo Version: " + bv);
            modelVersionText.setText("Model Version: " + mv);
            deviceMapVersionText.setText("Device Map Version: " + dv);
            bluetoothVersionText.setText("BlueTooth Version: " + btv);
            hostVersionText.setText("Host Version: " + hv);
            dspVersionText.setText("DSP Version: " + dspv);
            hardwareRevisionText.setText("Hardware Revision: " + hardwarev);

            // Same lines as the labels, one per line, for getFirmwareInfo.
            firmwareInfo = "Banjo Version: " + bv + "\n";
            firmwareInfo += "Model Version: " + mv + "\n";
            firmwareInfo += "Device Map Version: " + dv + "\n";
            firmwareInfo += "BlueTooth Version: " + btv + "\n";
            firmwareInfo += "Host Version: " + hv + "\n";
            firmwareInfo += "DSP Version: " + dspv + "\n";
            firmwareInfo += "Hardware Revision: " + hardwarev + "\n";
        }
        if (response.getType() == BanjoResponse.ResponseType.BTStatusPacket1) {
            // Each status packet is applied only once, unless the orchestrator reports that a
            // refresh is pending. This stops a stream of repeated status packets from moving
            // faders while the user drags them. resetStatusFlags clears these flags.
            if (!packetReceived[0] || bluetoothOrchestrator.isQueueStalled()) {
                packetReceived[0] = true;
                // Each channel group spans 19 bytes: four floats at offsets 1, 5, 9 and 13, of
                // which the first is the fader and the third the FX send, then three EQ bytes.
                float ch1Fader = response.getFloat(1);
                response.getFloat(5);
                float ch1Send = response.getFloat(9);
                response.getFloat(13);
                int[] ch1Eq = new int[] {
                        response.getByte(17),
                        response.getByte(18),
                        response.getByte(19)
                                              };
                // The second channel group starts at offset 20 with the same layout.
                float ch2Fader = response.getFloat(20);
                response.getFloat(24);
                float ch2Send = response.getFloat(28);
                response.getFloat(32);
                int[] ch2Eq = new int[] {
                        response.getByte(36),
                        response.getByte(37),
                        response.getByte(38)
                                              };
                // // channel 1
                // set levels
                setChannelLevel(257, 1, ch1Fader);
                setChannelLevel(258, 1, ch2Fader);
                // Sends are applied to subchannel 1 of each channel, found through
                // getPrimaryChannel.
                setFxSendProgress(getPrimaryChannel(257), ch1Send);
                setFxSendProgress(getPrimaryChannel(258), ch2Send);
                // EQ bars here are keyed by entries of BanjoCommunication.CHANNELS rather than by
                // the literal channel numbers, and band 3 is applied first.
                setEqProgress(BanjoCommunication.CHANNELS[0], 3, ch1Eq[2]);
                setEqProgress(BanjoCommunication.CHANNELS[0], 2, ch1Eq[1]);
                setEqProgress(BanjoCommunication.CHANNELS[0], 1, ch1Eq[0]);
                // // channel 2
                setEqProgress(BanjoCommunication.CHANNELS[1], 3, ch2Eq[2]);
                setEqProgress(BanjoCommunication.CHANNELS[1], 2, ch2Eq[1]);
                setEqProgress(BanjoCommunication.CHANNELS[1], 1, ch2Eq[0]);
            }
        }
        // Gated the same way as status packet 1, with its own flag at index 1.
        if (response.getType() == BanjoResponse.ResponseType.BTStatusPacket2) {
            if (!packetReceived[1] || bluetoothOrchestrator.isQueueStalled()) {
                packetReceived[1] = true;
                // Same 19-byte layout as packet 1; only the first group is applied, to channel
                // 259.
                float ch1Fader = response.getFloat(1);
                response.getFloat(5);
                float ch1Send = response.getFloat(9);
                response.getFloat(13);
                int[] ch1Eq = new int[] {
                        response.getByte(17),
                        response.getByte(18),
                        response.getByte(19)
                                              };
                response.getFloat(20);
                response.getFloat(24);
                response.getFloat(28);
                response.getFloat(32);
                int[] ch2Eq = new int[] {
                        response.getByte(36),
                        response.getByte(37),
                        response.getByte(38)
                                              };
                // channel 3
                setChannelLevel(259, 1, ch1Fader);
                setFxSendProgress(getPrimaryChannel(259), ch1Send);
                // Band order matches packet 1: 3, then 2, then 1.
                setEqProgress(BanjoCommunication.CHANNELS[2], 3, ch1Eq[2]);
                setEqProgress(BanjoCommunication.CHANNELS[2], 2, ch1Eq[1]);
                setEqProgress(BanjoCommunication.CHANNELS[2], 1, ch1Eq[0]);
            }
        }
        // Gated with the flag at index 2, like packets 1 and 2.
        if (response.getType() == BanjoResponse.ResponseType.BTStatusPacket3) {
            if (!packetReceived[2] || bluetoothOrchestrator.isQueueStalled()) {
                packetReceived[2] = true;
                response.getFloat(1);
                float sideLevel = response.getFloat(5);
                response.getFloat(9);
                response.getFloat(13);
                response.getFloat(17);
                // The master level float sits at offset 21; offsets 1, 9, 13 and 17 are read and
                // discarded.
                float masterLevel = response.getFloat(21);
                // Bytes 25 and 26 form a 16-bit big-endian effect number: 0x00 then 0x09 gives 9,
                // which updateSendLabels names Chorus.
                int presetNumber = ((response.getByte(25) & 0xFF) << 8) | (response.getByte(26) & 0xFF);
                // Set the Preset button from byte 27
                byte preset = response.getByte(27);
                byte phaseByte = response.getByte(28);
                // The master uses subchannel 256 and the side level subchannel 2 of channel 256;
                // both go through setChannelLevel, so a muted one is left alone.
                setChannelLevel(256, 256, masterLevel);
                setChannelLevel(256, 2, sideLevel);
                // Only a value of exactly 1 lights the phase button; any other byte turns it off.
                updatePhaseButton(phaseByte == 1);
                setEffectIndex(presetNumber);
                setPresetSelection(preset);
            }
        }
        // Unlike packets 1 to 3, the status and LED part of this packet is applied every time;
        // only the channel part is limited to once.
        if (response.getType() == BanjoResponse.ResponseType.BTStatusPacket4) {
            // Nothing is read until an FX send bar has been added, so a packet arriving before the
            // screen is bound leaves every flag unset.
            if (fxSendMap.size() == 0) {
                return;
            }
            // Only the Solo model is handled; for any other model this packet changes nothing.
            if (bluetoothOrchestrator.getModel() == BluetoothOrchestrator.FreePlayModel.Solo) {
                // Set the status icons from bytes 36-38
                int byte1 = response.getByte(36);
                int byte2 = response.getByte(37);
                int byte3 = response.getByte(38);
                // Values 4 and above are clamped to 3, the last entry of statusIcons.
                if (byte1 >= 4)
                    byte1 = 3;
                if (byte2 >= 4)
                    byte2 = 3;
                if (byte3 >= 4)
                    byte3 = 3;
                // Needs three mode icons registered through addModeIcon.
                modeIcons.get(0).setImageResource(statusIcons[byte1]);
                modeIcons.get(1).setImageResource(statusIcons[byte2]);
                modeIcons.get(2).setImageResource(statusIcons[byte3]);
                // Set the LED button
                int ledSetting = response.getByte(39);
                // Only a value of 1 counts as on; any other byte turns the LED flag off.
                if (ledSetting == 1) {
                    ledOn = true;
                } else {
                    ledOn = false;
                }
                updateLedButton();
                // Set the status based on Link and Headphones status
                byte flags = response.getByte(40);
                // The byte is sign-extended before comparing, and events are tracked only when it
                // changes.
                if (flags != lastStatusFlags) {
                    lastStatusFlags = flags;
                    // Low nibble 1 means a link; high nibble equal to 0x10 means headphones are
                    // in. For example 0x11 tracks Plugged and Connected.
                    int linkValue = flags & 0x0F; // bottom 4 bits
                    int headphoneValue = (flags & 0xF0); // top 4 bits
                    String phones = headphoneValue == 16 ? "Plugged" : "Unplugged";
                    String link = linkValue == 1 ? "Connected" : "Disconnected";
                    StateDictator.trackEvent("feature.Headphones", phones);
                    StateDictator.trackEvent("feature.Link", link);
                }
                // Once applied, the channel part is skipped until resetStatusFlags runs; a stalled
                // queue does not reopen it here.
                if (packetReceived[3])
                    return;
                packetReceived[3] = true;
                // mixer channel 1
                float fader1 = decodeFaderByte(response.getByte(1));
                float send1 = decodeFaderByte(response.getByte(2));
                byte  eq11 = response.getByte(3);
                byte  eq12 = response.getByte(4);
                byte  eq13 = response.getByte(5);
                setChannelLevel(257, 1, fader1);
                setFxSendProgress(getPrimaryChannel(257), send1);
                // EQ bars are keyed by the literal channel numbers here, and band 3 is applied
                // first.
                setEqProgress(257, 3, eq13);
                setEqProgress(257, 2, eq12);
                setEqProgress(257, 1, eq11);
                // mixer channel 2
                float fader2 = decodeFaderByte(response.getByte(6));
                float send2 = decodeFaderByte(response.getByte(7));
                byte  eq21 = response.getByte(8);
                byte  eq22 = response.getByte(9);
                byte  eq23 = response.getByte(10);
                setChannelLevel(258, 1, fader2);
                setFxSendProgress(getPrimaryChannel(258), send2);
                setEqProgress(258, 3, eq23);
                setEqProgress(258, 2, eq22);
                setEqProgress(258, 1, eq21);
                // mixer channel 3
                float fader3 = decodeFaderByte(response.getByte(11));
                float send3 = decodeFaderByte(response.getByte(12));
                byte  eq31 = response.getByte(13);
                byte  eq32 = response.getByte(14);
                byte  eq33 = response.getByte(15);
                setChannelLevel(259, 1, fader3);
                setFxSendProgress(getPrimaryChannel(259), send3);
                setEqProgress(259, 3, eq33);
                setEqProgress(259, 2, eq32);
                setEqProgress(259, 1, eq31);
                // mixer channel 4
                float fader4 = decodeFaderByte(response.getByte(16));
                float send4 = decodeFaderByte(response.getByte(17));
                byte  eq41 = response.getByte(18);
                byte  eq42 = response.getByte(19);
                byte  eq43 = response.getByte(20);
                setChannelLevel(260, 1, fader4);
                setFxSendProgress(getPrimaryChannel(260), send4);
                setEqProgress(260, 3, eq43);
                setEqProgress(260, 2, eq42);
                setEqProgress(260, 1, eq41);
                // mixer channel 5, 6 (stereo)
                float fader5 = decodeFaderByte(response.getByte(21));
                float send5 = decodeFaderByte(response.getByte(22));
                byte  eq51 = response.getByte(23);
                byte  eq52 = response.getByte(24);
                byte  eq53 = response.getByte(25);
                // The fifth group belongs to channel 263.
                setChannelLevel(263, 1, fader5);
                setFxSendProgress(getPrimaryChannel(263), send5);
                setEqProgress(263, 3, eq53);
                setEqProgress(263, 2, eq52);
                setEqProgress(263, 1, eq51);
                // master levels
                float mainMaster = decodeFaderByte(response.getByte(28));
                float phonesMaster = decodeFaderByte(response.getByte(26));
                float sidesMaster = decodeFaderByte(response.getByte(27));
                // The three masters are subchannels 7, 5 and 16 of channel 256.
                setChannelLevel(256, 7, mainMaster);
                setChannelLevel(256, 5, phonesMaster);
                setChannelLevel(256, 16, sidesMaster);
                // mute masks
                getPrimaryChannel(257).setMuted((response.getByte(30) & 0x01) != 0);
                // Byte 30 holds one mute bit per input channel (0x01, 0x02, 0x04, 0x08 for 257 to
                // 260, 0x40 for 263); 0x05 mutes 257 and 259. These flags are set after the levels
                // above, so setChannelLevel judged those levels by the previous mute state.
                getPrimaryChannel(258).setMuted((response.getByte(30) & 0x02) != 0);
                getPrimaryChannel(259).setMuted((response.getByte(30) & 0x04) != 0);
                getPrimaryChannel(260).setMuted((response.getByte(30) & 0x08) != 0);
                getPrimaryChannel(263).setMuted((response.getByte(30) & 0x40) != 0);
                // Byte 29 holds the master mutes: 0x01 for subchannel 7, 0x08 for subchannel 5 and
                // 0x02 for subchannel 16.
                getChannel(256, 7).setMuted((response.getByte(29) & 0x01) != 0);
                getChannel(256, 5).setMuted((response.getByte(29) & 0x08) != 0);
                getChannel(256, 16).setMuted((response.getByte(29) & 0x02) != 0);
                // setMuted alone does not restyle anything, so every mute button is redrawn after
                // all the flags are set.
                refreshChannelButtons();
                // Byte 35 is the phase flag, lit only when it equals 1.
                updatePhaseButton(response.getByte(35) == 1);
                // Byte 32 is the effect number and byte 31 the global preset index.
                setEffectIndex(response.getByte(32));
                setPresetSelection(response.getByte(31));
                // Byte 33 is the mode code, decoded by setModeFlags.
                setModeFlags(response.getByte(33));
                // Byte 34 is the FX override, on only when it equals 1.
                fxEnabled = response.getByte(34) == 1;
                updateFxToggle();
                // Byte 41 is the footswitch preset value that updatePresetButtons highlights.
                selectedPreset = response.getByte(41);
                updatePresetButtons();
            }
        }
        /*
         * Combined meter packets carry four meter frames, shown one after
         * another.
         */
        if (response.getType() == BanjoResponse.ResponseType.ComboMeterLevels) {
            // Frames start 11 bytes apart at offsets 1, 12, 23 and 34; in each, the first four
            // values come from the next four bytes and the last four from bytes 6 to 9 after the
            // frame start.
            final int[] meters1 = new int[] {
                    response.getByte(1),
                    response.getByte(2),
                    response.getByte(3),
                    response.getByte(4),
                    response.getByte(7),
                    response.getByte(8),
                    response.getByte(9),
                    response.getByte(10)
                                          };

            handleMeterLevels(meters1);
            final int[] meters2 = new int[] {
                    response.getByte(12),
                    response.getByte(13),
                    response.getByte(14),
                    response.getByte(15),
                    response.getByte(18),
                    response.getByte(19),
                    response.getByte(20),
                    response.getByte(21)
                                          };
            // Frames two to four are posted 25, 50 and 75 ms later on this thread's Handler,
            // spreading one packet over a short animation.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    handleMeterLevels(meters2);
                }

            }, 25);
            final int[] meters3 = new int[] {
                    response.getByte(23),
                    response.getByte(24),
                    response.getByte(25),
                    response.getByte(26),
                    response.getByte(29),
                    response.getByte(30),
                    response.getByte(31),
                    response.getByte(32)
                                          };
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    handleMeterLevels(meters3);
                }

            }, 50);
            final int[] meters4 = new int[] {
                    response.getByte(34),
                    response.getByte(35),
                    response.getByte(36),
                    response.getByte(37),
                    response.getByte(40),
                    response.getByte(41),
                    response.getByte(42),
                    response.getByte(43)
                                          };
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    handleMeterLevels(meters4);
                }

            }, 75);
        } else if (response.getType() == BanjoResponse.ResponseType.BTMeterLevels) {
            // Same offsets as the first frame of a combined packet, shown at once as a single
            // frame.
            int meter1 = response.getByte(1);
            int meter2 = response.getByte(2);
            int meter3 = response.getByte(3);
            int meter4 = response.getByte(4);

            int meter5 = response.getByte(7);
            int meter6 = response.getByte(8);
            int meter7 = response.getByte(9);
            int meter8 = response.getByte(10);

            handleMeterLevels(new int[] {
                    meter1,
                    meter2,
                    meter3,
                    meter4,
                    meter5,
                    meter6,
                    meter7,
                    meter8
            });
        } else if (response.getType() == BanjoResponse.ResponseType.MeterLevels) {
            // Values are scaled down by 3.75e7 into segment counts: 7.5e7 gives 2.0, which
            // setMeterLevel turns into 2.9 and so two lit segments.
            float meter1 = response.getValue(1) / 3.75E07F;
            float meter2 = response.getValue(2) / 3.75E07F;
            float meter3 = response.getValue(7) / 3.75E07F;
            float meter4 = response.getValue(8) / 3.75E07F;
            float meter5 = response.getValue(9) / 3.75E07F;
            // Five meters: slots 0 and 1 take values 1 and 2, slot 2 value 7, slot 3 value 9 and
            // slot 4 value 8.
            setMeterLevel(0, meter1);
            setMeterLevel(1, meter2);
            setMeterLevel(2, meter3);
            setMeterLevel(3, meter5);
            setMeterLevel(4, meter4);
            // Counted once per packet, since this form carries one frame.
            meterPacketCount++;
        } else if (response.getType() == BanjoResponse.ResponseType.BanjoPacket) {
            // A level message: a subchannel flag of 16 on a channel other than 256 is an FX send;
            // every other combination is a fader level.
            if (response.getCommand() == 0xC0) {
                // the level flag is 16 on a fx-send message
                int channelIndex = response.getInt(2);
                int levelFlag = response.getInt(3);
                // Channel 256 always takes the fader path, so its subchannel 16 is treated as a
                // level.
                if (channelIndex == 256 || levelFlag != 16) {
                    setChannelLevel(channelIndex, levelFlag, response.getValue(4));
                } else {
                    float db = response.getValue(4);
                    setFxSendProgress(getPrimaryChannel(channelIndex), db);
                }
            } else {
                if (response.getCommand() == 0xC8) {
                    // Phase is lit only when the value equals 1.
                    updatePhaseButton(response.getInt(2) == 1);
                }
                if (response.getCommand() == 0xCB) {
                    // The value uses the same 0 to 3 codes as status packet 4.
                    setModeFlags(response.getInt(2));
                }
                if (response.getCommand() == 0x4A) {
                    int channelByte = response.getInt(2);
                    int subchannel = response.getInt(3);
                    int mute = response.getInt(4);
                    // Only a value of 1 mutes; every mute button is then redrawn.
                    getChannel(channelByte, subchannel).setMuted(mute == 1);
                    refreshChannelButtons();
                }
                if (response.getCommand() == 0xC5 || response.getCommand() == 0xC3) {
                    // Effect 0 is shown as effect 7; any other number is used as sent.
                    int fx = response.getInt(3);
                    // zero swap
                    setEffectIndex(fx == 0 ? 7 : fx);
                }
                if (response.getCommand() == 0xC9) {
                    setPresetSelection(response.getInt(2));
                }
                if (response.getCommand() == 0xC1) {
                    // Channel number, band and value come from fields 2, 3 and 8, with the value
                    // treated as an EQ byte.
                    setEqProgress(response.getInt(2), response.getInt(3), response.getInt(8));
                }
            }
        }
    }


    /**
     * Read only by reportModelToState; meter layout and status packet 4 ask the orchestrator for
     * the model instead.
     */
    public void setModel(BluetoothOrchestrator.FreePlayModel model) {
        this.model = model;
    }


    /**
     * Taps during an animation are dropped. A selected strip is restored and the others return; an
     * unselected strip is focused and the ViewPager jumps to its page.
     */
    public void toggleStrip(ChannelStripView strip) {

        if (transitioning) {
            return;
        }
        if (strip.selected) {
            reportModelToState();
            restoreStrips(strip);
            // no longer tracking a selected strip
            selectedStrip = null;
        } else {
            StateDictator.trackScreen("ChannelDetail");
            // focus on the strip
            focusStrip(strip);
            // scroll to the strip
            scrollToStrip(strip);
            // save selection
            selectedStrip = strip;
        }
        // The strip's own flag flips after the animation starts, so the branch above reads the old
        // value.
        strip.selected = !strip.selected;

    }


    /**
     * Binds an FX send bar to subchannel 1 of the channel; an unbound channel is only logged and
     * the bar is left unmapped.
     */
    public void addFxSendSeekBar(HorizontalSeekBar skb, int channelIndex, int subIndex) {
        MixerChannel channel = getPrimaryChannel(channelIndex);
        if (channel == null) {
            Log.e("MixerViewController",
                  "can't find mixer channel adding FX send seekbar for channel " + channelIndex
                          + ", check your wiring");
        } else {
            // New sends start at -240 dB, the taper's bottom value.
            channel.setFxGain(-240f);
            // Read-only bars get no listener but are still mapped, so device packets can move
            // them.
            if (!skb.isReadOnly()) {
                FaderListener listener = createFxSendListener(channel);
                skb.setOnSeekBarChangeListener(createSeekBarListener(listener));
                skb.setFaderListener(listener);
            }
            fxSendMap.put(channel, skb);
        }
    }


    /**
     * Binds an EQ bar to a channel and band; the bar is mapped by the literal channel number even
     * when no channel is bound, which is only logged.
     */
    public void addEqSeekBar(MidpointSeekBar skb, int channelIndex, int subIndex) {
        MixerChannel channel = getPrimaryChannel(channelIndex);
        if (channel == null) {
            Log.e("MixerViewController", "can't find mixer channel adding EQ seekbar for channel " + channelIndex
                                         + ", check your wiring");
        }
        FaderListener listener = createEqListener(channel, subIndex);
        skb.setOnSeekBarChangeListener(createSeekBarListener(listener));
        skb.setFaderListener(listener);
        // Bars are grouped by channel number, then keyed by band.
        Map<Integer, SeekBar> indexMap = eqMap.get(channelIndex);
        if (indexMap == null) {
            indexMap = new HashMap<Integer, SeekBar>(0);
            eqMap.put(channelIndex, indexMap);
        }
        indexMap.put(subIndex, skb);
    }


    /**
     * Binds a fader to a channel and subchannel; read-only faders are still mapped and registered
     * so packets and resets can move them.
     */
    public void addFaderSeekBar(VerticalSeekBar skb, TextView textView, int channelIndex, int stereoLeftOrRight) {
        MixerChannel mc = getChannel(channelIndex, stereoLeftOrRight);
        if (mc == null) {
            Log.e("MixerViewController", "bad wiring, bro. no fader for channel " + channelIndex
                                         + " and subchannel " + stereoLeftOrRight);
        }
        if (!skb.isReadOnly()) {
            skb.setOnSeekBarChangeListener(createSeekBarListener(createLevelListener(mc, textView)));
        }
        // The fader is mapped even when no channel was found, in which case the key is null.
        faderMap.put(mc, skb);
        registerFader(skb);
    }

    /**
     * Indexes 0 to 3 stand for status packets 1 to 4; a set flag stops that packet's values from
     * being applied again until resetStatusFlags clears it.
     */
    private boolean[] packetReceived    = new boolean[4];                                        // a flag for every status packet


    @Override
    public void onStatusChanged(String s) {
        // Status text is passed to onTextMessage, which has an empty body here.
        onTextMessage(s);
    }


    /**
     * Switch demo mode; the faders are reset on the next
     * resetFaderPositions() call.
     */
    public void setDemoMode(boolean isDemo) {
        // Marks the faders for one reset by resetFaderPositions, whichever way the mode changes.
        demoMode = isDemo;
        fadersDirty = true;
    }


    @Override
    public void onDataReceived(byte[] bytes, int len) {
        // Adds every received chunk's length; the poll timer reports and clears the total each
        // second.
        bytesReceived += len;
    }


    /**
     * Returns null when the channel number was never bound or has no entry for that subchannel.
     */
    public MixerChannel getChannel(int channelIndex, int subchannelIndex) {
        return !channelIndexMap.containsKey(channelIndex)
                   ? null
                   : channelIndexMap.get(channelIndex).get(subchannelIndex);
    }


    /**
     * Codes: 0 lights only the first mode, 1 only the second, 2 both and 3 neither; any other
     * value keeps the flags but still redraws the buttons.
     */
    public void setModeFlags(int flags) {
        if (flags == 0) {
            firstModeOn = true;
            secondModeOn = false;
        }
        if (flags == 1) {
            firstModeOn = false;
            secondModeOn = true;
        }
        if (flags == 2) {
            firstModeOn = true;
            secondModeOn = true;
        }
        if (flags == 3) {
            firstModeOn = false;
            secondModeOn = false;
        }
        updateModeButtons();
    }


    /**
     * Same ordering rule as the other indexed lists; only page 0 starts visible and every page
     * consumes its touches.
     */
    public void addStripPage(int index, View page) {
        pages.add(index, page);
        if (index > 0) {
            page.setVisibility(View.INVISIBLE);
        }
        page.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return true; // eat em all
            }

        });
    }


    /**
     * The tab's index is the page index passed to selectTab, so tabs and pages must be added with
     * matching numbers.
     */
    public void addTabButton(final int index, Button tab) {
        tabButtons.add(index, tab);
        tab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                selectTab(index);
            }
        });

    }


    /**
     * Asks for confirmation first; only the positive answer tracks the event and sends the reset,
     * and the negative answer just closes the dialog.
     */
    public void setFactoryResetButton(final Button button) {
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage("Reset Reach to factory default configuration? "
                                   + "This will erase all settings and disconnect your Bluetooth session. "
                                   + "You will then need to reconnect your device via Bluetooth.");
                builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The event records whether demo mode was on when the reset was confirmed.
                        StateDictator.trackEvent("banjo.factoryReset", isDemoMode() ? "Demo" : "Connected");
                        bluetoothOrchestrator.sendReset();
                    }
                });
                builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    public void setSavePresetButton(Button button, final int index) {
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The state is given the connected model before saving, so the preset is stored
                // with it.
                mixerState.setModel(bluetoothOrchestrator.getModel());
                mixerState.savePreset(index);
                Toast.makeText(v.getContext(), "Preset number " + index + " saved.", Toast.LENGTH_SHORT).show();
                // Reruns the memory button check so the matching recall button becomes enabled now
                // that the preset exists.
                onStateChanged();
                StateDictator.trackEvent("memory.savePreset", String.valueOf(index));
            }
        });
    }


    public void setModelVersionText(TextView modelVersion) {
        modelVersionText = modelVersion;
    }


    /**
     * Other strips fade out over 400 ms and are hidden; every strip after the first slides onto
     * the first strip's x, so the chosen strip ends up in the first position.
     */
    public void focusStrip(final ChannelStripView strip) {
        transitioning = true;

        // show the viewpager
        viewPager.setVisibility(View.VISIBLE);

        // fade and move over the other strips
        for (final ChannelStripView cs : channelStrips) {

            // Runs for every strip, including the focused one.
            cs.resetDetailIcon();

            // Non-focused strips lose their detail button, so they cannot be toggled while hidden.
            if (!strip.equals(cs)) {
                // disable the detail button
                cs.disableDetailButton();
                // fade
                ObjectAnimator alpha = ObjectAnimator.ofFloat(cs, "alpha", new float[] { 1.0f, 0.0f });
                alpha.setDuration(400);
                alpha.start();
                // hide
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        cs.setVisibility(View.INVISIBLE);

                    }
                }, 400);
            }

            // slide the strips onto the first strip's position
            if (channelStrips.indexOf(cs) > 0) {
                // The first strip's current x is the target, so the first strip itself does not
                // move.
                ObjectAnimator homeSlide = ObjectAnimator.ofFloat(cs,
                                                                  "x",
                                                                  new float[] { cs.getX(),
                                                                               (channelStrips.get(0)).getX() });
                homeSlide.setDuration(500);
                homeSlide.start();
            }

        }

        // Only clears the flag; the ViewPager stays visible until restoreStrips hides it.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                transitioning = false;
            }
        }, getAnimationDelay());

    }


    /**
     * Empty here; onStatusChanged routes every status text to it.
     */
    public void onTextMessage(String s) {
    }


    /**
     * False when the taper failed to build in the constructor; progress and dB conversions need it
     * to be true.
     */
    public boolean isTaperReady() {
        return dbTaper != null;
    }


    /**
     * Drops channels, strips, faders, sends, EQ bars, tabs, pages and memory buttons and resets
     * MixerState; effect, preset, mode-icon and send-label lists and presetButtonMap are kept.
     */
    public void clearBindings() {
        channelStrips = new ArrayList<ChannelStripView>(4);
        faderMap = new HashMap<MixerChannel, VerticalSeekBar>(0);
        fxSendMap = new HashMap<MixerChannel, SeekBar>(0);
        eqMap = new HashMap<Integer, Map<Integer, SeekBar>>(0);
        faders = new ArrayList<VerticalSeekBar>(0);
        tabButtons = new ArrayList<Button>(0);
        pages = new ArrayList<View>(0);
        channelButtonMap = new HashMap<MixerChannel, Button>(0);
        memoryButtons = new ArrayList<Button>(0);
        channelIndexMap = new HashMap<Integer, Map<Integer, MixerChannel>>(0);
        mixerState.reset();
        idleTicks = 0;
        // The poll timer is cancelled and dropped, so startPolling has to run before this and
        // again afterwards to resume polling.
        pollTimer.cancel();
        pollTimer.purge();
        pollTimer = null;
    }


    /**
     * Lights the button and icon at the given zero-based preset index and turns the other three
     * off; an index outside 0 to 3 turns all four off.
     */
    public void setPresetSelection(int preset) {
        for (int i = 0; i < presetIconsOff.length; i++) {
            ImageView iv = presetIcons.get(i);
            Button button = presetButtons.get(i);
            if (i == preset) {
                iv.setImageResource(presetIconsOn[i]);
                button.setTextColor(Color.parseColor("#ffffff"));
                button.setBackgroundResource(2130837626);
            } else {
                iv.setImageResource(presetIconsOff[i]);
                button.setTextColor(Color.parseColor("#000000"));
                button.setBackgroundResource(2130837625);
            }
        }
    }


    /**
     * Also added to memoryButtons, so it takes a position in onStateChanged's preset check.
     */
    public void setMemoryResetButton(final Button button) {
        memoryButtons.add(button);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Channels are reset in state first, then refreshAllChannels pushes every value to
                // the screen and the device.
                mixerState.resetChannels();
                refreshAllChannels();
                button.setBackgroundResource(2130837626);
                button.setTextColor(Color.parseColor("#ffffff"));
                StateDictator.trackAction("memory.factoryReset");
            }
        });
    }


    /**
     * The button is enabled only if the preset exists at setup time; onStateChanged rechecks it
     * after each save.
     */
    public void setRecallPresetButton(final Button button, final int index) {
        memoryButtons.add(button);
        // The model is given to the state before hasPreset, matching what setSavePresetButton does
        // before saving.
        mixerState.setModel(bluetoothOrchestrator.getModel());
        button.setEnabled(mixerState.hasPreset(index));
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Nothing is sent when no preset is stored; the user only sees a message.
                if (mixerState.loadPreset(index)) {
                    refreshAllChannels();
                    button.setBackgroundResource(2130837626);
                    button.setTextColor(Color.parseColor("#ffffff"));
                    Toast.makeText(v.getContext(), "Memory number " + index + " recalled.", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(v.getContext(), "No settings stored at memory number " + index + ".",
                                   Toast.LENGTH_SHORT)
                            .show();
                }
                StateDictator.trackEvent("memory.recallPreset", String.valueOf(index));
            }
        });
    }


    public void setHostVersionText(TextView hostVersion) {
        hostVersionText = hostVersion;
    }


    /**
     * Page number equals the strip's position in channelStrips; the jump is not animated.
     */
    public void scrollToStrip(ChannelStripView strip) {
        viewPager.setCurrentItem(channelStrips.indexOf(strip), false);
    }

    /**
     * Created by startPolling, cancelled and set to null by clearBindings.
     */
    private Timer pollTimer;


    /**
     * Starts a once-per-second check of meter traffic that drives the disconnected overlay and the
     * stats text.
     */
    public void startPolling() {

        // clean up if necessary

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
        }

        // construct and schedule new

        pollTimer = new Timer();
        // A cancelled Timer cannot take new tasks, so a fresh one is made each time; the task
        // first runs after 1 s and then every 1 s on the timer's own thread.
        pollTimer.scheduleAtFixedRate( new TimerTask() {

            @Override
            public void run() {

                // In demo mode the tick does nothing, so the counters are not cleared either.
                if (demoMode) {
                    return;
                }

                // Any meter frame in the last second resets the idle count; otherwise it grows by
                // one per tick.
                if (meterPacketCount > 0) {
                    idleTicks = 0;
                } else {
                    idleTicks++;
                }

                // check if the mixer is talking
                if (idleTicks > 5 && !demoMode && !bluetoothOrchestrator.isConnected()) {
                    // Reached after six ticks in a row without meter frames while not connected;
                    // the view work is posted to the UI thread because this runs on the timer
                    // thread.
                    Activity activity = (Activity) overlayLayout.getContext();

                    // Only an overlay that is GONE is faded in, to 85% opacity, so repeated ticks
                    // do not restart the fade; hideOverlay sets GONE again when the link returns.
                    if (overlayLayout.getVisibility() == View.GONE) {
                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                overlayLayout.setAlpha(0.0f);
                                overlayLayout.setVisibility(View.VISIBLE);
                                ObjectAnimator alpha = ObjectAnimator.ofFloat(overlayLayout,
                                                                              "alpha",
                                                                              new float[] { 0.0f, 0.85f });
                                alpha.setDuration(500);
                                alpha.start();
                            }
                        });
                    }

                }

                // The counters are shown and then cleared on the UI thread, so the text covers the
                // last second of traffic.
                if (statsText != null) {

                    Activity activity = (Activity) statsText.getContext();
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            statsText.setText(
                                              "Banjo bytes per second: " + bytesReceived + " meters per second: "
                                                      + meterPacketCount);
                            bytesReceived = 0;
                            meterPacketCount = 0;
                        }
                    });

                } else {
                    // Without a stats label the counters are still cleared each second so the idle
                    // check only sees the last second.
                    bytesReceived = 0;
                    meterPacketCount = 0;
                }
            }
        }, 1000, 1000);

    }


    /**
     * Swaps the shown channel strip when another page is selected while a
     * strip is focused.
     */
    public void switchStrip(int index) {
        // Acts only while a strip is focused and the page differs from it; the new strip fades in
        // over 100 ms and the old one fades out over 200 ms.
        if (hasSelectedStrip() && channelStrips.indexOf(selectedStrip) != index) {
            ChannelStripView next = channelStrips.get(index);
            final ChannelStripView previous = selectedStrip;
            next.enableDetailButton();
            previous.disableDetailButton();
            next.setVisibility(View.VISIBLE);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(next, "alpha", new float[] { 0.0f, 1.0f });
            fadeIn.setDuration(100);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(previous, "alpha", new float[] { 1.0f, 0.0f });
            fadeOut.setDuration(200);
            fadeIn.start();
            fadeOut.start();
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    // The old strip is hidden after its fade unless the user swiped back to it in
                    // the meantime.
                    if (!previous.equals(selectedStrip)) {
                        previous.setVisibility(View.INVISIBLE);
                    }
                }
            }, 200);
            // Updated at once, before the fades end, so a quick second swipe compares against the
            // new strip.
            selectedStrip = next;
        }
    }


    public void setBluetoothVersionText(TextView bluetoothVersion) {
        bluetoothVersionText = bluetoothVersion;
    }


    /**
     * Subchannel 1 is the primary subchannel used for sends and mute masks.
     */
    public MixerChannel getPrimaryChannel(int index) {
        return getChannel(index, 1);
    }


    public void setDspVersionText(TextView dspVersion) {
        dspVersionText = dspVersion;

    }


    public void setHardwareRevisionText(TextView hardwareRevision) {
        hardwareRevisionText = hardwareRevision;

    }


    public boolean isDemoMode() {
        return demoMode;
    }


    public CharSequence getFirmwareInfo() {
        return firmwareInfo;
    }


    public void setDeviceMapVersionText(TextView deviceMapVersion) {
        deviceMapVersionText = deviceMapVersion;

    }


    /**
     * No scan delay is used in demo mode; otherwise the orchestrator's value is returned.
     */
    public int getScanDelay() {
        return demoMode ? 0 : bluetoothOrchestrator.getScanDelay();
    }


    public void addSendLabel(TextView sendLabel) {
        sendLabels.add(sendLabel);
    }

    /**
     * Consecutive poll ticks without meter frames; more than five, with no link, shows the
     * overlay.
     */
    private int          idleTicks;


    public void setSecondaryEffectLabel(TextView sendLabel) {
        secondaryEffectLabel = sendLabel;

    }


    /**
     * True only when demo mode is off and the orchestrator is neither connected nor connecting.
     */
    public boolean isDisconnected() {
        if (demoMode || bluetoothOrchestrator.isConnected() || bluetoothOrchestrator.isConnecting()) {
            return false;
        }
        return true;
    }


    /**
     * When connected the overlay fades out over 500 ms and is set to GONE, which lets the poll
     * timer show it again later; otherwise a connection is started and the overlay stays.
     */
    public void hideOverlay() {
        if (bluetoothOrchestrator.isConnected()) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(overlayLayout, "alpha", new float[] { 0.85f, 0.0f });
            alpha.setDuration(500);
            alpha.start();
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    overlayLayout.setVisibility(View.GONE);
                }
            }, 500);

        } else {
            bluetoothOrchestrator.connect();
        }
    }


    public void setStatsText(TextView bytes) {
        statsText = bytes;
    }


    public void resetFaderPositions() {
        if (fadersDirty) {
            fadersDirty = false;
            // Only runs after setDemoMode has marked the faders dirty. Every registered fader is
            // then moved to the 0 dB position, which is progress 50.
            final int zeroDbPosition = (int) (dbTaper.positionOf(0) * 100);
            for (VerticalSeekBar skb : faders) {
                skb.setProgress(zeroDbPosition);
            }
        }
    }


    /**
     * Needed before onResponse and the data callbacks arrive; unsubscribe reverses it.
     */
    public void subscribe() {
        bluetoothOrchestrator.addListener(this);
    }


    public void unsubscribe() {
        bluetoothOrchestrator.removeListener(this);
    }


    protected boolean hasSelectedStrip() {
        return selectedStrip != null;
    }


    /**
     * After pages shrink the stored tab may be out of range, so it falls back to 0.
     */
    public void showCurrentTab() {
        if (currentTab >= pages.size()) {
            currentTab = 0;
        }
        selectTab(currentTab);
    }


    /**
     * Redraws the mute style of every bound channel from its current flag.
     */
    public void refreshChannelButtons() {
        for (MixerChannel ch : channelButtonMap.keySet()) {
            updateChannelButton(ch);
        }
    }


    /**
     * Only the button at position effectIndex - 1 is lit; an effect with no button leaves all of
     * them unlit.
     */
    public void refreshEffectButtons() {
        for (int i = 0; i < effectButtons.size(); i++) {
            Button b = effectButtons.get(i);
            if (effectIndex == i + 1) {
                b.setBackgroundResource(2130837626);
                b.setTextColor(Color.parseColor("#ffffff"));
            } else {
                b.setBackgroundResource(2130837625);
                b.setTextColor(Color.parseColor("#000000"));
            }
        }
    }


    /**
     * Effects up to 8 are named Reverb, 9 and 10 Chorus, and 11 and above Delay; e.g. effect 9
     * sets "Chorus" and "Chorus Send".
     */
    public void updateSendLabels() {
        String effectName = "Reverb";
        if (effectIndex > 8) {
            effectName = "Chorus";
        }
        if (effectIndex > 10) {
            effectName = "Delay";
        }
        if (primaryEffectLabel != null) {
            primaryEffectLabel.setText(effectName);
        }
        if (secondaryEffectLabel != null) {
            secondaryEffectLabel.setText(effectName);
        }

        // any send labels
        for (TextView l : sendLabels) {
            l.setText(effectName + " Send");
        }
    }


    /**
     * The current tab gets grey text on a plain black colour; the others get black text on a
     * drawable background.
     */
    public void updateTabButtons() {
        for (int i = 0; i < tabButtons.size(); i++) {
            Button b = tabButtons.get(i);
            if (currentTab == i) {
                b.setTextColor(Color.parseColor("#a0a0a0"));
                b.setBackgroundColor(Color.parseColor("#000000"));
            } else {
                b.setTextColor(Color.parseColor("#000000"));
                b.setBackgroundResource(2130837628);
            }
        }
    }


    /**
     * The event records the flag before the flip; while the flag is false the panel slides in, and
     * the tap after that slides it home.
     */
    public void toggleMasterDetail() {
        StateDictator.trackEvent("mixer.masterDetail", masterDetailHidden ? "Hidden" : "Shown");
        if (masterDetailHidden) {
            reportModelToState();
            hideMasterDetail();
        } else {
            StateDictator.trackScreen("MasterDetail");
            showMasterDetail();
        }
        masterDetailHidden = !masterDetailHidden;
    }


    /**
     * Slides the panel back to panelHomeX over 450 ms and swaps the button image.
     */
    protected void hideMasterDetail() {
        ObjectAnimator slide = ObjectAnimator.ofFloat(detailPanel,
                                                      "x",
                                                      new float[] { detailPanel.getX(), panelHomeX });
        slide.setDuration(450);
        slide.start();
        masterDetailButton.setImageResource(2130837590);
    }


    /**
     * Slides the panel onto the first strip's x over 450 ms, forcing it fully opaque in case it
     * was faded.
     */
    protected void showMasterDetail() {
        ObjectAnimator slide = ObjectAnimator.ofFloat(detailPanel, "x", new float[] {
                detailPanel.getX(),
                (channelStrips.get(0)).getX()
        });
        slide.setDuration(450);
        slide.start();
        detailPanel.setAlpha(1.0f);
        masterDetailButton.setImageResource(2130837652);
    }


    /**
     * From the first page it jumps to the item numbered by the child count; otherwise it steps
     * back one page with animation.
     */
    public void previousPage() {
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(viewPager.getChildCount());
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }

    }


    /**
     * From the last attached child it wraps to page 0; otherwise it steps forward one page with
     * animation.
     */
    public void nextPage() {
        if (viewPager.getCurrentItem() == viewPager.getChildCount() - 1) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }


    /**
     * The FX send page is taken to be the last attached child of the ViewPager.
     */
    public void openFxSendPage() {
        StateDictator.trackAction("fxSendButtonPressed");
        viewPager.setCurrentItem(viewPager.getChildCount() - 1);
    }


    /**
     * After this the next packet of each of the four status kinds is applied again, moving faders
     * and buttons to the device's values.
     */
    public void resetStatusFlags() {
        for (int i = 0; i < packetReceived.length; i++) {
            packetReceived[i] = false;
        }
    }

}
