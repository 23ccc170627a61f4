package com.solrenix.freeplayconnect.bluetooth;

/**
 * One frame body from the device, read as BanjoCommunication's header lays it out: byte 0 is the
 * type tag, numbers are big-endian, word i is bytes 4i..4i+3. Reads past the end give 0.
 */
public class BanjoResponse {

    /** The body types, with their tags and body lengths (0: 2 to 16 words). */
    public enum ResponseType {
        BanjoPacket(0x01, 0),
        Firmware(0x10, 41),
        BTStatusPacket1(0x11, 39),
        BTStatusPacket2(0x12, 39),
        BTStatusPacket3(0x13, 29),
        BTStatusPacket4(0x14, 42),
        ComboMeterLevels(0x15, 44),
        BTMeterLevels(0x16, 11),
        MeterLevels(0x02, 40);

        final int tag;
        final int size;

        ResponseType(int tag, int size) {
            this.tag = tag;
            this.size = size;
        }

        static ResponseType of(int tag) {
            for (ResponseType type : values()) {
                if (type.tag == tag) {
                    return type;
                }
            }
            return null;
        }

        boolean fits(int length) {
            // Size 0 means 8..64 bytes in whole words, that is 2 to 16 words.
            return size == 0 ? length >= 8 && length <= 64 && length % 4 == 0 : length == size;
        }
    }

    private final ResponseType type;
    private final byte[] body;

    BanjoResponse(byte[] body) {
        this.body = body;
        // null for an unknown tag, which the assembler never passes.
        this.type = ResponseType.of(body[0] & 0xFF);
    }

    public ResponseType getType() {
        return type;
    }

    public int getSize() {
        return body.length;
    }

    public byte getByte(int i) {
        // Out-of-range reads give 0, so a short body reads missing fields as zero.
        return i >= 0 && i < body.length ? body[i] : 0;
    }

    /** The 32-bit word i. */
    public int getInt(int i) {
        return intAt(i * 4);
    }

    /** The word i as a float. */
    public float getValue(int i) {
        return Float.intBitsToFloat(getInt(i));
    }

    public int getCommand() {
        return getInt(1);
    }

    /** The float in the 4 bytes from offset. */
    public float getFloat(int offset) {
        // Offsets need not be multiples of 4, unlike getValue.
        return Float.intBitsToFloat(intAt(offset));
    }

    private int intAt(int offset) {
        // Each byte is masked so its sign does not spread: 00 00 01 01 gives 257.
        return (getByte(offset) & 0xFF) << 24 | (getByte(offset + 1) & 0xFF) << 16
                | (getByte(offset + 2) & 0xFF) << 8 | getByte(offset + 3) & 0xFF;
    }
}
