/*
 * Holds the bytes not yet consumed in a buffer across append calls, scans them for frames and
 * delivers each whole one in order, keeping a partial frame's bytes for the next call.
 */
package com.solrenix.freeplayconnect.bluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts the device's byte stream, in whatever chunks it arrives, into whole BanjoResponses, framed
 * as BanjoCommunication's header describes; bytes that are no valid frame are skipped.
 */
public class BanjoPacketAssembler {
    private final BanjoResponseListener listener;
    private byte[] buffer = new byte[512];
    private int count;

    public BanjoPacketAssembler(BanjoResponseListener listener) {
        this.listener = listener;
    }

    public void append(byte[] data) {
        // The buffer grows to fit and never shrinks.
        if (count + data.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, count + data.length);
        }
        System.arraycopy(data, 0, buffer, count, data.length);
        count += data.length;

        List<BanjoResponse> responses = new ArrayList<BanjoResponse>();
        int start = 0;
        while (true) {
            while (start < count && (buffer[start] & 0xFF) != BanjoCommunication.SYNC) {
                start++;
            }
            // With fewer than 3 bytes the length and tag are not there yet, so the rest waits.
            if (count - start < 3) {
                break;
            }
            int length = buffer[start + 1] & 0xFF;
            BanjoResponse.ResponseType type = BanjoResponse.ResponseType.of(buffer[start + 2] & 0xFF);
            // Only this 0x7E is dropped, since a real frame may begin inside the rejected bytes.
            if (type == null || !type.fits(length)) {
                start++;
                continue;
            }
            // E.g. a BTMeterLevels frame needs 14 bytes; with 10 buffered it waits for the next
            // chunk.
            if (count - start < length + 3) {
                break;
            }
            if (BanjoCommunication.check(buffer, start + 2, length) != buffer[start + 2 + length]) {
                start++;
                continue;
            }
            responses.add(new BanjoResponse(Arrays.copyOfRange(buffer, start + 2, start + 2 + length)));
            start += length + 3;
        }
        System.arraycopy(buffer, start, buffer, 0, count - start);
        count -= start;

        // Listeners are called only after the buffer has been compacted.
        for (BanjoResponse response : responses) {
            listener.onResponse(response);
        }
    }
}
