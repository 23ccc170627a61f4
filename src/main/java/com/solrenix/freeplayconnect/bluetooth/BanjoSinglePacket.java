package com.solrenix.freeplayconnect.bluetooth;

/**
 * A single-value query: the device answers with one BanjoPacket that repeats its words 2 and 3.
 */
public class BanjoSinglePacket extends PendingPacket {
    public BanjoSinglePacket(int command, int channel, int[] params) {
        super(command, args(channel, params), -1, false, BanjoCommunication.REQUEST_DELAY);
    }

    private static int[] args(int channel, int[] params) {
        // Channel is word 2 and params follow; there is no value word.
        int[] args = new int[params.length + 1];
        args[0] = channel;
        System.arraycopy(params, 0, args, 1, params.length);
        return args;
    }
}
