package com.solrenix.freeplayconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test host: the phone of PhoneHost, whose socket's far end a test reads and feeds as the device.
 */
public class MixerHost extends PhoneHost {
    public MixerHost() throws IOException {
    }

    /** Runs the main looper's work for ms of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while real threads run, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Starts WelcomeActivity, picks the model and connects as a user does, until connected. */
    public ActivityController<WelcomeActivity> connect(BluetoothOrchestrator.FreePlayModel model) {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(model == BluetoothOrchestrator.FreePlayModel.Solo ? R.id.imageSolo : R.id.imageBoom)
                .performClick();
        welcome.get().findViewById(R.id.buttonConnect).performClick();
        final BluetoothOrchestrator orchestrator = welcome.get().orchestrator;
        waitFor(orchestrator::isConnected);
        return welcome;
    }

    /** What the app has written to the device so far. */
    public byte[] sent() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (sink.available() > 0) {
            out.write(sink.read());
        }
        return out.toByteArray();
    }

    /** Sends bytes from the device to the app. */
    public void feed(byte[] bytes) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        shadowOf(socket).getInputStreamFeeder().flush();
    }
}
