package com.solrenix.freeplayconnect.bluetooth;

/**
 * Receives what BluetoothOrchestrator hears from the device: whole responses, status lines and
 * the raw byte chunks as they arrive.
 */
public interface BanjoListener extends BanjoResponseListener {
    void onStatusChanged(String status);

    /**
     * Only the first length bytes of data are valid.
     */
    void onDataReceived(byte[] data, int length);
}
