/*
 * Holds the state of one mixer channel: the channel/subchannel index pairs it covers, its name,
 * gain, mute flag, FX gain, three-band EQ and pan. setGain, setFxGain, setEqGain and toggleMuted
 * call the attached MixerStateListener after changing the value. setMuted, unmute and setPan
 * change their field without a callback. An unset FX gain, EQ or pan reads back as a default
 * rather than null.
 */
package com.solrenix.freeplayconnect.state;

import java.util.ArrayList;
import java.util.List;

public class MixerChannel {
    public List<ChannelIndex> getChannelIndexes() {
        return channelIndexes;
    }

    public Float getFxGain() {
        return fxGain == null ? 0f : fxGain;
    }

    public float getGain() {
        return gain;
    }

    public Integer getEqGain(int band) {
        // Bands are 1-based. Until setEqGain first runs, every band reads 12. After that, band 2
        // reads list index 1, and a band outside 1..3 throws IndexOutOfBoundsException.
        return eqGains == null ? defaultEqGain : eqGains.get(band - 1);
    }

    private int defaultEqGain = 12;

    public static class ChannelIndex {
        public int channel;
        public int subchannel;

        ChannelIndex(int channel, int subchannel) {
            this.channel = channel;
            this.subchannel = subchannel;
        }
    }

    public static ChannelIndex newChannelIndex(int channel, int subchannel){
        return new ChannelIndex(channel, subchannel);
    }

    private List<ChannelIndex> channelIndexes = new ArrayList<ChannelIndex>(0);
    private String name;
    private Float gain = 0f;
    private Boolean muted = false;
    private Float fxGain = null;
    private List<Integer> eqGains = null;
    private Integer pan = null;
    private MixerStateListener listener;

    /**
     * Copies the array's entries into the channel's own list, so later changes to the caller's
     * array do not reach the channel.
     */
    public MixerChannel(ChannelIndex[] channelIndexes, String name) {
        for (ChannelIndex ci : channelIndexes) {
            this.channelIndexes.add(ci);
        }
        this.name = name;
    }

    /**
     * Single-index channel: the sub-index is always 1 within the given channel number.
     */
    public static MixerChannel createChannel(int channel, String name) {
        // For example, createChannel(257, name) yields one index pair, channel 257 with subchannel
        // 1.
        ChannelIndex ci = MixerChannel.newChannelIndex(channel, 1);
        return new MixerChannel(new ChannelIndex[]{ci}, name);
    }

    private void notifyListener() {
        if(listener != null) {
            listener.onStateChanged();
        }
    }

    public String getName(){
        return name;
    }

    public void setGain(float gain) {
        this.gain = gain;
        this.notifyListener();
    }

    public void setPan(int pan) {
        this.pan = pan;
    }

    public void setListener(MixerStateListener l) {
        this.listener = l;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public Integer getPan() {
        return pan == null ? 0 : pan;
    }

    public void setFxGain(float fxGain) {
        this.fxGain = fxGain;
        this.notifyListener();
    }

    /**
     * The first call fills the list with three entries of 12, so setting one band leaves the other
     * two at the value getEqGain was already reporting. The band must be 1..3.
     */
    public void setEqGain(int band, int gain) {
        if(eqGains == null) {
            eqGains = new ArrayList<Integer>(3);
            eqGains.add(defaultEqGain);
            eqGains.add(defaultEqGain);
            eqGains.add(defaultEqGain);
        }
        eqGains.set(band - 1, gain);
        this.notifyListener();
    }

    public void toggleMuted() {
        muted = !muted;
        this.notifyListener();
    }

    public void unmute() {
        muted = false;
    }

    public boolean isMuted(){
        return muted;
    }

    @Override
    public String toString() {
        return name;
    }
}
