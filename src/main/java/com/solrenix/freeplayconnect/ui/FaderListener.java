package com.solrenix.freeplayconnect.ui;

/**
 * A seek bar's user moves, as MixerViewController.createSeekBarListener hands them on.
 */
public interface FaderListener {
    /**
     * Progress in the bar's own steps, 0..max.
     */
    void onProgress(int progress);

    void onRelease();
}
