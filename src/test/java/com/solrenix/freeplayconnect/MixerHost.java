package com.solrenix.freeplayconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        // The final assert re-checks the condition, so one that turns true right at the deadline
        // still passes. The 10 s are wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Both steps are needed. idle runs the main looper's posted work, and the sleep lets
            // the real socket and orchestrator threads make progress.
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
        // Reading drains the sink, so bytes returned here are never returned again. indexOf keeps
        // what it cannot parse yet in unparsed.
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

    /** A frame from the device around this body: 0x7E, length, body, XOR of the body. */
    public static byte[] frame(byte[] body) {
        // The length is one byte, so the body must be at most 255 bytes. Example: body {0x10,
        // 0x01} gives 7E 02 10 01 11.
        byte[] frame = new byte[body.length + 3];
        frame[0] = 0x7E;
        frame[1] = (byte) body.length;
        System.arraycopy(body, 0, frame, 2, body.length);
        for (byte b : body) {
            frame[body.length + 2] ^= b;
        }
        return frame;
    }

    /** A frame from the device around this body, one byte per int. */
    public static byte[] frame(int... body) {
        byte[] bytes = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
        }
        return frame(bytes);
    }

    /** A BanjoPacket frame from the device with these words 1.. (word 0 is the header). */
    public static byte[] banjo(int... words) {
        // ByteBuffer is big-endian by default. Example: banjo(5) makes the 8-byte body 01 00 00 00
        // 00 00 00 05 and an 11-byte frame.
        ByteBuffer body = ByteBuffer.allocate(words.length * 4 + 4).putInt(0x01000000);
        for (int word : words) {
            body.putInt(word);
        }
        return frame(body.array());
    }

    /**
     * Bytes of a frame not yet fully sent, carried over to the next parse. unread holds parsed
     * packets not yet handed out, oldest first.
     */
    private byte[] unparsed = new byte[0];
    private final List<int[]> unread = new ArrayList<int[]>();

    /**
     * Waits until the app has sent a BanjoPacket whose words 1.. begin with these, and returns the
     * packets it sent up to that one (that one last), in order, each as its words.
     */
    public List<int[]> sentUntil(final int... words) {
        // The second indexOf may parse more packets, but those only append to unread, so the first
        // match keeps its index.
        waitFor(() -> indexOf(words) >= 0);
        List<int[]> head = new ArrayList<int[]>(unread.subList(0, indexOf(words) + 1));
        // The returned packets, the match included, are consumed; later calls see only what came
        // after them.
        unread.subList(0, head.size()).clear();
        return head;
    }

    /** Waits for the app to send a BanjoPacket whose words 1.. begin with these; returns its words. */
    public int[] awaitSent(int... words) {
        List<int[]> head = sentUntil(words);
        return head.get(head.size() - 1);
    }

    private int indexOf(int[] words) {
        try {
            byte[] more = sent();
            ByteBuffer bytes = ByteBuffer.allocate(unparsed.length + more.length).put(unparsed).put(more);
            int at = 0;
            // Only whole frames are parsed: the length byte's count plus three bytes must be
            // present. The start byte and checksum are not checked.
            while (bytes.limit() - at >= 3 && bytes.limit() - at >= (bytes.get(at + 1) & 0xFF) + 3) {
                int[] packet = new int[(bytes.get(at + 1) & 0xFF) / 4];
                for (int i = 0; i < packet.length; i++) {
                    packet[i] = bytes.getInt(at + 2 + 4 * i);
                }
                unread.add(packet);
                at += packet.length * 4 + 3;
            }
            unparsed = Arrays.copyOfRange(bytes.array(), at, bytes.limit());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < unread.size(); i++) {
            // copyOfRange pads with zeros, so a packet shorter than words matches only if the
            // missing words are zero.
            if (Arrays.equals(Arrays.copyOfRange(unread.get(i), 1, words.length + 1), words)) {
                return i;
            }
        }
        return -1;
    }

    /** Sends the view a one-finger touch event at (x, y); whether the view took it. */
    public static boolean touch(View view, int action, float x, float y) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Touches a VerticalSeekBar (max 100) where its progress is p. */
    public static void touchFader(View fader, int action, int p) {
        int h = fader.getHeight();
        // Example: height 300, paddings 10 and 10, p 70 gives y = 300 - 10 - 0.7 * 280 = 94.
        touch(fader, action, fader.getWidth() / 2f,
                h - fader.getPaddingLeft() - p / 100f * (h - fader.getPaddingLeft() - fader.getPaddingRight()));
    }

    public static void dragFader(View fader, int p) {
        // Only down and up are sent, both at p, with no move between them.
        touchFader(fader, MotionEvent.ACTION_DOWN, p);
        touchFader(fader, MotionEvent.ACTION_UP, p);
    }

    /** How many segments of a meter group are lit (alpha 1), counted up from the bottom one. */
    public static int lit(View meter) {
        // The ids are listed bottom first. Counting stops at the first unlit segment, so lit
        // segments above a gap are not counted.
        int[] ids = {R.id.segment8, R.id.segment7, R.id.segment6, R.id.segment5, R.id.segment4,
                R.id.segment3, R.id.segment2, R.id.segment1};
        int count = 0;
        while (count < 8 && meter.findViewById(ids[count]).getAlpha() == 1f) {
            count++;
        }
        return count;
    }
}
