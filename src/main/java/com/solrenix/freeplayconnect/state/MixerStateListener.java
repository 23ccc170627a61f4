package com.solrenix.freeplayconnect.state;

/**
 * Told when a MixerChannel or the MixerState changes.
 */
public interface MixerStateListener {
    /**
     * Takes no argument; listeners read back whatever they need.
     */
    void onStateChanged();
}
