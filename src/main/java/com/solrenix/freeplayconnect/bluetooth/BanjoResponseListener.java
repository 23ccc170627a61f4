package com.solrenix.freeplayconnect.bluetooth;

/**
 * Takes each whole response that BanjoPacketAssembler cuts from the device's bytes.
 */
public interface BanjoResponseListener {
    /**
     * Called once per valid frame, on the thread that called append.
     */
    void onResponse(BanjoResponse response);
}
