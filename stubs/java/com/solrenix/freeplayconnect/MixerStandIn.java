package com.solrenix.freeplayconnect;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A plain stand-in for the mixer device (the device is not rebuilt): on its own thread it reads
 * the app's frames from the far end of the socket and echoes each Banjo packet (body tag 0x01) back
 * unchanged, as the device's confirmation, so the app's queue and controls run. Other frames are
 * read and dropped.
 */
public class MixerStandIn extends Thread {
    private final InputStream fromApp;
    private final OutputStream toApp;

    public MixerStandIn(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    /** Waits for the next byte; the app writes from short-lived threads, so the pipe is polled. */
    private int next() throws IOException, InterruptedException {
        while (fromApp.available() == 0) {
            Thread.sleep(5);
        }
        return fromApp.read();
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (next() != 0x7E) {
                    continue;
                }
                int length = next();
                byte[] frame = new byte[length + 3];
                frame[0] = 0x7E;
                frame[1] = (byte) length;
                for (int i = 2; i < frame.length; i++) {
                    frame[i] = (byte) next();
                }
                if (length > 0 && frame[2] == 0x01) {
                    toApp.write(frame);
                    toApp.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone: the stand-in stops with it.
        }
    }
}
