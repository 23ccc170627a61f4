/*
 * Keeps the mixer-wide state (channel list, feedback flag, channel FX, global EQ, side monitor
 * bits and phones override) and saves or restores it as numbered presets in SharedPreferences.
 * Each key starts with the model's enum name plus "-preset-", then the preset number and a dash.
 * Per-channel keys add the channel name and a dash before the field, for example
 * <model>-preset-2-<name>-gain. setPreferences must run before hasPreset, savePreset or
 * loadPreset. setListener must run before addChannel, because each channel keeps the listener
 * present when it was added.
 */
package com.solrenix.freeplayconnect.state;

import android.content.SharedPreferences;
import android.util.Log;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator.FreePlayModel;

import java.util.ArrayList;
import java.util.List;

public class MixerState {
    private SharedPreferences preferences;

    private Integer presetIndex = null;
    // bit value 1: left side monitor, bit value 2: right side monitor
    private Integer sideMonitors;
    private boolean feedbackState = false;
    private int globalEq;
    private Boolean phonesOverride;
    private int channelFx = 1;
    private MixerStateListener listener;
    private List<MixerChannel> channels = new ArrayList<MixerChannel>(0);
    private FreePlayModel model;

    /**
     * Drops all channels and the current preset index. It keeps the listener, model, preferences
     * and mixer-wide values.
     */
    public void reset() {
        channels = new ArrayList<MixerChannel>(0);
        presetIndex = null;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setModel(FreePlayModel model) {
        this.model = model;
    }

    public void addChannel(MixerChannel mixerChannel) {
        channels.add(mixerChannel);
        mixerChannel.setListener(this.listener);
    }

    private String presetKeyPrefix() {
        return model == null ? "" :  model.name() + "-preset-";
    }

    public void setListener(MixerStateListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onStateChanged();
        }
    }

    public void setFeedbackState(boolean feedbackState) {
        this.feedbackState = feedbackState;
        this.notifyListener();
    }

    /**
     * Encodes the pair as a bit mask: left only gives 1, right only gives 2, both give 3 and
     * neither gives 0.
     */
    public void setSideMonitors(boolean left, boolean right) {
        sideMonitors = 0;
        if(left) {
            sideMonitors++;
        }
        if(right) {
            sideMonitors+=2;
        }
        this.notifyListener();
    }

    public boolean hasPreset(int preset) {
        String presetEntries = presetKeyPrefix() + preset + "-";
        // Preset 4 counts as present even when nothing has been saved for it.
        return this.preferences.getBoolean(presetEntries + "exists", false) || preset == 4;
    }

    /**
     * Each channel's gain, FX gain and EQ setters fire the listener, so one reset can notify
     * several times per channel. The mixer-wide fields at the end are assigned without a callback,
     * and presetIndex is left as it was.
     */
    public void resetChannels() {
        for (MixerChannel c : channels) {
            c.setGain(0.0F);
            // The channel named channelMaster, compared without regard to case, ends at -240
            // instead of 0.
            if(c.getName().equalsIgnoreCase("channelMaster")) {
                c.setGain(-240.0f);
            }
            c.setMuted(false);
            c.setFxGain(-240f);
            for (int i=1; i<=3; i++) {
                c.setEqGain(i, 12);
            }
        }
        feedbackState = false;
        channelFx = 1;
        globalEq = 0;
        sideMonitors = 0;
        phonesOverride = false;
    }

    public void savePreset(int preset) {
        this.presetIndex = preset;

        // All writes go through this one editor and are committed together by apply at the end.
        // apply updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = this.preferences.edit();
        String presetEntries = presetKeyPrefix() + presetIndex + "-";
        editor.putBoolean( presetEntries + "exists", true);

        for (MixerChannel c : this.channels) {
            String key = presetEntries + c.getName() + "-";
            Log.d("MixerState", "persisting state information for channel with key: " + key + " and gain: " + c.getGain());
            editor.putFloat(key + "gain", c.getGain());
            editor.putBoolean(key + "muted", c.isMuted());
            // getFxGain returns 0 when no FX gain was ever set, so 0 is what gets stored in that
            // case.
            if(c.getFxGain() != null) {
                editor.putFloat(key + "FXgain", c.getFxGain());
            }
            if(c.getEqGain(1) != null){
                for(int i=1; i<=3;i++) {
                    Log.d("MixerState", "persisting EQ gain of "+c.getEqGain(i)+" for channel "+c+" and band "+i);
                    editor.putInt(key+"EQgain"+i, c.getEqGain(i));
                }
            }
        }
        editor.putBoolean(presetEntries + "feedbackState", this.feedbackState);
        editor.putInt(presetEntries+"channelFX", this.channelFx);
        editor.putInt(presetEntries + "globalEQ", this.globalEq);
        // sideMonitors and phonesOverride stay null until they are set, reset or loaded, and while
        // null they are left out of the preset. loadPreset then reads them back as 0 and false.
        if(sideMonitors != null) {
            editor.putInt(presetEntries + "sideMonitors", this.sideMonitors);
        }
        if(phonesOverride != null) {
            editor.putBoolean(presetEntries + "phonesOverride", this.phonesOverride);
        }
        editor.apply();
    }

    public void setPhonesOverride(boolean phonesOverride) {
        this.phonesOverride = phonesOverride;
        this.notifyListener();
    }

    public List<MixerChannel> getChannels() {
        return channels;
    }

    /**
     * Returns false and touches no channel when the preset's exists flag is missing. presetIndex
     * is updated even then.
     */
    public boolean loadPreset(int preset) {
        this.presetIndex = preset;

        String presetEntries = presetKeyPrefix() + presetIndex + "-";
        boolean presetExists = this.preferences.getBoolean(presetEntries + "exists", false);
        if (presetExists) {
            for (MixerChannel c: channels) {
                String key = presetEntries + c.getName() + "-";
                if ((this.preferences.contains(key + "gain"))) {
                    c.setGain(this.preferences.getFloat(key + "gain", 0.0F));
                    c.setMuted(this.preferences.getBoolean(key + "muted", false));
                }
                else {
                    // Stops at the first channel without a stored gain. Channels earlier in the
                    // list keep the values already applied, and the mixer-wide fields are not
                    // read.
                    return false;
                }
                // -5000 marks a missing FX gain entry
                float fxGain = this.preferences.getFloat(key + "FXgain", -5000.0f);
                if(fxGain != -5000.0f) {
                    c.setFxGain(fxGain);
                }
                // A result of -100 means band 1 has no stored EQ, and then all three bands are
                // left unchanged.
                if(this.preferences.getInt(key+"EQgain1", -100) != -100) {
                    for(int i=1; i<=3; i++) {
                        int eqGain = this.preferences.getInt(key+"EQgain"+i, 12);
                        c.setEqGain(i, eqGain);
                    }
                }
            }
            // Missing keys fall back to the same values that resetChannels assigns.
            this.feedbackState = this.preferences.getBoolean(presetEntries + "feedbackState", false);
            this.channelFx = this.preferences.getInt(presetEntries+"channelFX", 1);
            this.globalEq = this.preferences.getInt(presetEntries + "globalEQ", 0);
            this.sideMonitors = this.preferences.getInt(presetEntries +"sideMonitors", 0);
            this.phonesOverride = this.preferences.getBoolean(presetEntries + "phonesOverride", false);
            return true;
        }
        return false;
    }

    public void setChannelFx(int channelFx) {
        this.channelFx = channelFx;
        this.notifyListener();
    }

    public boolean isFeedbackState() {
        return feedbackState;
    }

    public void setGlobalEq(int globalEq) {
        this.globalEq = globalEq;
        this.notifyListener();
    }

    /**
     * sideMonitors must have been set by setSideMonitors, resetChannels or loadPreset first. While
     * it is null, this comparison unboxes null and throws NullPointerException.
     */
    public boolean isSideMonitorLeft() {
        return (this.sideMonitors == 1) || (this.sideMonitors == 3);
    }

    public boolean isSideMonitorRight() {
        return (this.sideMonitors == 2) || (this.sideMonitors == 3);
    }

    public int getChannelFx() {
        return channelFx;
    }

    public int getGlobalEq() {
        return globalEq;
    }

    public boolean isPhonesOverride() {
        return phonesOverride;
    }
}
