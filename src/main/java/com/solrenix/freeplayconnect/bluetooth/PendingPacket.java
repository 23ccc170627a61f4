package com.solrenix.freeplayconnect.bluetooth;

/**
 * A BanjoPacket waiting to be sent: its words, laid out and framed as BanjoCommunication's header
 * describes, and how long the paced queue waits after sending it.
 */
public class PendingPacket {
    private final int[] words;
    private final int valueWord;
    private final boolean sequenced;
    private int sequence;
    private int delay;

    /**
     * Word 1 is command, words 2.. are args. valueWord is the word that holds the setting's
     * value, -1 when there is none.
     */
    PendingPacket(int command, int[] args, int valueWord, boolean sequenced, int delay) {
        // Word 0 is never set here and stays 0; frame always gets the whole array, word 0
        // included.
        words = new int[args.length + 2];
        words[1] = command;
        System.arraycopy(args, 0, words, 2, args.length);
        this.valueWord = valueWord;
        this.sequenced = sequenced;
        this.delay = delay;
    }

    /**
     * Framed with the sequenced flag off and sequence 0, whatever setSequence was given.
     */
    public byte[] getBytes() {
        return BanjoCommunication.frame(words, false, 0);
    }

    public byte[] getSequencedBytes() {
        // Uses the sequence last set, 0 if setSequence was never called.
        return BanjoCommunication.frame(words, true, sequence);
    }

    public boolean isSequenced() {
        return sequenced;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /** Word i read as a float, as BanjoResponse.getValue reads it; 0 past the end. */
    public float getValue(int i) {
        return i < words.length ? Float.intBitsToFloat(words[i]) : 0f;
    }

    /** True when both packets are for the same setting: only their value words differ. */
    public boolean matches(PendingPacket other) {
        // Word 0 is never compared. With valueWord -1 no word is skipped, so every word from 1 on
        // must be equal.
        if (other == null || other.words.length != words.length) {
            return false;
        }
        for (int i = 1; i < words.length; i++) {
            if (i != valueWord && words[i] != other.words[i]) {
                return false;
            }
        }
        return true;
    }
}
