package com.solrenix.freeplayconnect.bluetooth;

import java.nio.ByteBuffer;

/**
 * The Banjo protocol: builds the packets the app sends. The layout below is the only definition
 * of the protocol; PendingPacket frames with it, BanjoPacketAssembler and BanjoResponse read it.
 *
 * Frame, both ways:
 *   byte 0     0x7E, start of frame
 *   byte 1     N, length of the body in bytes
 *   bytes 2..  the body, N bytes
 *   last byte  XOR of the N body bytes
 * A frame with an unknown type, a length its type cannot have or a wrong check byte is junk: the
 * reader drops its 0x7E and looks for the next one.
 *
 * Body byte 0 is the type tag. All numbers are big-endian. Word i is body bytes 4i..4i+3, read as
 * an int or as an IEEE float; status packets hold floats at byte offsets (the 4 bytes from there).
 *   tag   type              N         read as
 *   0x01  BanjoPacket       4k, 2..16 words
 *   0x02  MeterLevels       40        words; 1, 2, 7, 8, 9 are meters, 3.75e7 per segment
 *   0x10  Firmware          41        bytes 1..40
 *   0x11  BTStatusPacket1   39        bytes 1..38 (Boom channels 257 and 258)
 *   0x12  BTStatusPacket2   39        bytes 1..38 (Boom channel 259)
 *   0x13  BTStatusPacket3   29        bytes 1..28 (Boom master)
 *   0x14  BTStatusPacket4   42        bytes 1..41 (Solo, everything)
 *   0x15  ComboMeterLevels  44        bytes 1..43, four meter frames of 11 bytes
 *   0x16  BTMeterLevels     11        bytes 1..10
 *
 * BanjoPacket: word 0 is [0x01, flags, sequence, 0]; flags bit 0 set means the sequence byte holds
 * the 0..255 counter BluetoothOrchestrator.sendPacket gives a sequenced packet (else both are 0).
 * Word 1 is the command, word 2 the channel (256 the mixer, 257.. the inputs) where the command
 * has one. Everything the app sends is a BanjoPacket; the device echoes each setting it applies
 * as the same BanjoPacket (one 0xC0 per channel pair), so an echo moves the app's controls.
 *   cmd   words 2..                                   value word  sequenced  meaning
 *   0xC0  channel, sub-index, dB [, channel, sub]...  4           yes        level (up to 5 pairs);
 *                                                                            sub-index 16 on an
 *                                                                            input is its FX send
 *   0xC1  channel, band 1..3, 0, 0, 0, 0, 0..24       8           yes        EQ
 *   0x4A  channel, sub-index, 1 muted / 0             4           yes        mute
 *   0xC3  256, effect number (7 goes as 0)            3           yes        effect (0xC5 is read
 *                                                                            the same, not sent)
 *   0xC8  1 on / 0                                    2           yes        feedback eliminator
 *   0xC9  type                                        2           yes        global EQ
 *   0xCA  1 on / 0                                    2           yes        phones override
 *   0xCB  0 left only, 1 right only, 2 both, 3 none   2           yes        side monitors
 *   0xCC  type                                        2           yes        footswitch type
 *   0xCD  1 on / 0                                    2           yes        front-panel LED
 *   0xE0  -                                           -           yes        factory reset
 *   0xE1  -                                           -           yes        clear the dynamic
 *                                                                            feedback eliminator
 *   0xA0  channel, parameter                          -           no         single-value query
 *   0xA1  -                                           -           no         status request
 *   0xA2  -                                           -           no         state request
 *   0xA3  product id, request                         -           no         product request
 * 0xA0 is answered by a 0xA0 BanjoPacket that repeats words 2 and 3, the value in word 4. 0xA1 is
 * answered by the status packets (1 to 3 from a Boom, 4 from a Solo), 0xA2 by Firmware and then
 * the status packets. Two packets are for the same setting when only their value words differ.
 */
public class BanjoCommunication {
    /**
     * Start-of-frame byte; the reader resyncs on it.
     */
    static final int SYNC = 0x7E;
    /**
     * Settings use SETTING_DELAY and requests use REQUEST_DELAY, both handed to PendingPacket.
     */
    static final int SETTING_DELAY = 20;
    static final int REQUEST_DELAY = 50;

    /** Solo input channels, in the order of BluetoothOrchestrator's value slots 0..4. */
    public static int[] channelIds = {257, 258, 259, 260, 263};

    /** Boom input channels. */
    public static final int[] CHANNELS = {257, 258, 259};

    public static BanjoDualPacket valuePacket(int channel, int param, double value) {
        return new BanjoDualPacket(new int[] {channel}, new int[] {param}, (float) value);
    }

    /**
     * channels and indexes pair up by position; at least one pair and at most five.
     */
    public static BanjoDualPacket multiValuePacket(int[] channels, int[] indexes, float value) {
        return new BanjoDualPacket(channels, indexes, value);
    }

    public static PendingPacket eqPacket(int channel, int band, int value) {
        // args run from word 2, so value, the seventh arg, lands in word 8.
        return setting(0xC1, 8, channel, band, 0, 0, 0, 0, value);
    }

    public static PendingPacket mutePacket(int channel, int sub, boolean muted) {
        return setting(0x4A, 4, channel, sub, muted ? 1 : 0);
    }

    public static PendingPacket effectTypePacket(int effect) {
        // Effect 7 is sent as 0, so the device never sees 7.
        return setting(0xC3, 3, 256, effect == 7 ? 0 : effect);
    }

    public static PendingPacket feedbackEliminatorPacket(boolean on) {
        return setting(0xC8, 2, on ? 1 : 0);
    }

    public static PendingPacket eqTypePacket(int type) {
        return setting(0xC9, 2, type);
    }

    public static PendingPacket phonesOverridePacket(boolean on) {
        return setting(0xCA, 2, on ? 1 : 0);
    }

    public static PendingPacket sideMonitorPacket(boolean left, boolean right) {
        // Left only gives 0, right only 1, both 2, neither 3.
        return setting(0xCB, 2, left ? (right ? 2 : 0) : (right ? 1 : 3));
    }

    public static PendingPacket footswitchTypePacket(int type) {
        return setting(0xCC, 2, type);
    }

    public static PendingPacket monitorPacket(boolean on) {
        return setting(0xCD, 2, on ? 1 : 0);
    }

    public static PendingPacket resetPacket() {
        // A value word of -1 means the packet carries no value.
        return setting(0xE0, -1);
    }

    public static PendingPacket clearFeedbackPacket() {
        return setting(0xE1, -1);
    }

    /** Asks for the mixer's (channel 256) value whose parameter id is hash. */
    public static BanjoSinglePacket singleValuePacket(int hash) {
        // Channel 256 goes in word 2 and hash in word 3.
        return new BanjoSinglePacket(0xA0, 256, new int[] {hash});
    }

    public static PendingPacket statusRequestPacket() {
        return request(0xA1);
    }

    public static PendingPacket stateRequestPacket() {
        return request(0xA2);
    }

    public static PendingPacket requestPacket(int productId, int request) {
        return request(0xA3, productId, request);
    }

    /**
     * Settings are sequenced and are echoed by the device.
     */
    private static PendingPacket setting(int command, int valueWord, int... args) {
        return new PendingPacket(command, args, valueWord, true, SETTING_DELAY);
    }

    /**
     * Requests are unsequenced and have no value word.
     */
    private static PendingPacket request(int command, int... args) {
        return new PendingPacket(command, args, -1, false, REQUEST_DELAY);
    }

    /** Frames a BanjoPacket from its words 1..; the header takes the place of words[0]. */
    static byte[] frame(int[] words, boolean sequenced, int sequence) {
        // words[0] is skipped and the header takes its place: 5 words give a 20-byte body and a
        // 23-byte frame. Sixteen words at most keep the length byte at 64 or less.
        int length = words.length * 4;
        byte[] frame = new byte[length + 3];
        ByteBuffer body = ByteBuffer.wrap(frame, 2, length);
        body.put((byte) BanjoResponse.ResponseType.BanjoPacket.tag).put((byte) (sequenced ? 1 : 0))
                .put((byte) sequence).put((byte) 0);
        for (int i = 1; i < words.length; i++) {
            body.putInt(words[i]);
        }
        frame[0] = (byte) SYNC;
        frame[1] = (byte) length;
        // The check covers the body only, not the sync or length bytes.
        frame[length + 2] = check(frame, 2, length);
        return frame;
    }

    static byte check(byte[] bytes, int from, int length) {
        int check = 0;
        for (int i = from; i < from + length; i++) {
            check ^= bytes[i];
        }
        return (byte) check;
    }
}
