package com.solrenix.freeplayconnect;

/**
 * Runs 1500 ms after the close click and calls hideOverlay a second time.
 */
class SoloActivity$1$1 implements Runnable {
    final SoloActivity$1 owner;

    SoloActivity$1$1(SoloActivity$1 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.mixerController.hideOverlay();
    }
}
