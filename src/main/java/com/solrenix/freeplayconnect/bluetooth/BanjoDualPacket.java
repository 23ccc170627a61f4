/*
 * Packs the arguments of a 0xC0 level setting for PendingPacket.
 */
package com.solrenix.freeplayconnect.bluetooth;

/**
 * A level (0xC0): one dB value for one or more (channel, sub-index) pairs.
 */
public class BanjoDualPacket extends PendingPacket {
    BanjoDualPacket(int[] channels, int[] indexes, float value) {
        super(0xC0, args(channels, indexes, value), 4, true, BanjoCommunication.SETTING_DELAY);
    }

    /**
     * Puts the first pair before the value and the rest after it, e.g. channels {257, 258},
     * indexes {16, 16} give [257, 16, bits, 258, 16]; channels must not be empty.
     */
    private static int[] args(int[] channels, int[] indexes, float value) {
        int[] args = new int[channels.length * 2 + 1];
        args[0] = channels[0];
        args[1] = indexes[0];
        args[2] = Float.floatToIntBits(value);
        for (int i = 1; i < channels.length; i++) {
            args[i * 2 + 1] = channels[i];
            args[i * 2 + 2] = indexes[i];
        }
        return args;
    }
}
