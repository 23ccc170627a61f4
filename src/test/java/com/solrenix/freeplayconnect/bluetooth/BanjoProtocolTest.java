/*
 * Tests for the Banjo link through the app's orchestrator, packet assembler and BluetoothService.
 * Outgoing settings are checked as framed packets: their sequence numbers, the 250 ms hold after
 * each level, a newer setting taking a waiting one's place, the wrap after 255, and silence once
 * disconnected. Other tests cover the five-second idle status poll, a single query held until its
 * echo, and device bytes arriving in odd pieces and reaching every listener. The assembler is also
 * fed junk, a corrupt frame and split frames. Expected bytes are built with packet, f and concat,
 * and await gathers the app's output into got in real time.
 */
package com.solrenix.freeplayconnect.bluetooth;

import static com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator.FreePlayModel.Boom;
import static com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator.FreePlayModel.Solo;
import static com.solrenix.freeplayconnect.bluetooth.BanjoResponse.ResponseType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.solrenix.freeplayconnect.MixerHost;
import com.solrenix.freeplayconnect.R;
import com.solrenix.freeplayconnect.WelcomeActivity;
import com.solrenix.freeplayconnect.state.MixerChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Banjo link: settings out as frames, the idle poll, single queries, the device's bytes in. */
@RunWith(RobolectricTestRunner.class)
public class BanjoProtocolTest {
    /**
     * JUnit makes a fresh instance per test, so this buffer starts empty in each test and grows
     * across its await calls.
     */
    private final ByteArrayOutputStream got = new ByteArrayOutputStream();

    /** A BanjoPacket: word 0 [0x01, flags, seq, 0] (seq < 0: not sequenced), then words 1... */
    static byte[] packet(int seq, int... words) {
        ByteBuffer body = ByteBuffer.allocate(4 + 4 * words.length);
        // The sequence number is clamped to 0 when unsequenced and cut to one byte, so callers
        // pass seq % 256. packet(-1, 0xA1) gives the body 01 00 00 00 00 00 00 A1, with words in
        // ByteBuffer's big-endian order.
        body.put((byte) 1).put((byte) (seq < 0 ? 0 : 1)).put((byte) Math.max(seq, 0)).put((byte) 0);
        for (int word : words) {
            body.putInt(word);
        }
        return MixerHost.frame(body.array());
    }

    static int f(float dB) {
        // Gains travel as a float's raw IEEE bits in an int word: f(-3) is 0xC0400000.
        return Float.floatToIntBits(dB);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Collects what the app writes until n bytes are in (real time, main looper untouched). */
    private void await(MixerHost host, int n) throws Exception {
        // Gives the link 10 s. The loop ends either when n bytes are in or when time runs out, and
        // the assert then reports how many bytes arrived.
        long end = System.currentTimeMillis() + 10000;
        while (got.size() < n && System.currentTimeMillis() < end) {
            // Appends whatever host.sent() returns on each pass; the tests compare its results as
            // the bytes written since the last call.
            got.write(host.sent());
            Thread.sleep(2);
        }
        assertTrue("only " + got.size() + " of " + n + " bytes sent", got.size() >= n);
    }

    /** The app's orchestrator, injected into WelcomeActivity. */
    static BluetoothOrchestrator orchestrator(ActivityController<WelcomeActivity> welcome) {
        // Reads the private field by its name, so renaming that field breaks every test that uses
        // this helper.
        return ReflectionHelpers.getField(welcome.get(), "orchestrator");
    }

    private static void close(MixerHost host, ActivityController<WelcomeActivity> welcome) throws Exception {
        // Disconnects first, then ends the read stream, then takes the activity down, so no link
        // thread outlives the test.
        orchestrator(welcome).disconnect();
        shadowOf(host.socket).getInputStreamFeeder().close();
        welcome.pause().stop().destroy();
    }

    /**
     * Keeps every response and status line in arrival order. bytes sums the received lengths, so
     * it matches the total fed once everything has arrived.
     */
    static class Recorder implements BanjoListener {
        final List<BanjoResponse> responses = new ArrayList<BanjoResponse>();
        final List<String> status = new ArrayList<String>();
        int bytes;

        public void onResponse(BanjoResponse response) {
            responses.add(response);
        }

        public void onStatusChanged(String line) {
            status.add(line);
        }

        public void onDataReceived(byte[] data, int length) {
            bytes += length;
        }
    }

    @Test
    public void settingsGoOutAsTheirFramesPacedAndNewestOverridesWaiting() throws Exception {
        MixerHost host = new MixerHost();
        ActivityController<WelcomeActivity> welcome = host.connect(Solo);
        BluetoothOrchestrator orchestrator = orchestrator(welcome);
        MixerChannel channel = MixerChannel.createChannel(258, "In 2");
        long start = System.currentTimeMillis();
        orchestrator.setSendGain(-3f); // two levels, each holding the queue 250 ms
        orchestrator.setEqType(1);
        orchestrator.setEqType(4); // takes the waiting 1's place
        orchestrator.sendChannelGain(channel, -10f);
        channel.setMuted(true);
        orchestrator.updateChannelGain(channel);
        channel.setEqGain(3, 20);
        orchestrator.setChannelEq(channel, 3);
        channel.setFxGain(-6f);
        orchestrator.sendChannelLevel(channel);
        orchestrator.setEffectType(7);
        orchestrator.setFeedbackEliminator(true);
        orchestrator.setSideMonitor(false, true);
        orchestrator.setPhonesOverride(true);
        orchestrator.setMonitor(false);
        orchestrator.setFootswitchType(2);
        orchestrator.sendReset();

        // The first two packets are the gain's two levels. Waiting for one byte past them shows
        // the third packet has started, and by then both 250 ms holds have passed (490 ms allows
        // for timer slack).
        byte[] held = concat(packet(1, 0xC0, 256, 1, f(-3)), packet(2, 0xC0, 256, 2, f(-3)));
        await(host, held.length + 1);
        assertTrue("paced by the 250 ms delays", System.currentTimeMillis() - start >= 490);
        // Sequence numbers run 3 to 14 with no gap, and eq type 1 never appears because 4 replaced
        // it while it waited.
        byte[] expected = concat(held, packet(3, 0xC9, 4), packet(4, 0xC0, 258, 1, f(-10)),
                packet(5, 0x4A, 258, 1, 1), packet(6, 0xC1, 258, 3, 0, 0, 0, 0, 20),
                packet(7, 0xC0, 258, 16, f(-6)), packet(8, 0xC3, 256, 0), packet(9, 0xC8, 1),
                packet(10, 0xCB, 1), packet(11, 0xCA, 1), packet(12, 0xCD, 0), packet(13, 0xCC, 2),
                packet(14, 0xE0));
        await(host, expected.length);
        // A last drain after a pause: any extra byte sent would make the arrays differ.
        Thread.sleep(100);
        got.write(host.sent());
        assertArrayEquals(expected, got.toByteArray());
        close(host, welcome);
    }

    @Test
    public void sequenceWrapsAfter255AndNothingGoesWhileDisconnectedNorAfter() throws Exception {
        MixerHost host = new MixerHost();
        ActivityController<WelcomeActivity> welcome = host.connect(Boom);
        BluetoothOrchestrator orchestrator = orchestrator(welcome);
        MixerHost.idle(2100); // the connect's own retries are done
        // Each eq-type packet goes out at once with no hold. Packet 256 carries sequence 0 and
        // packet 257 carries 1.
        for (int i = 1; i <= 257; i++) {
            orchestrator.sendPacket(BanjoCommunication.eqTypePacket(5));
            assertArrayEquals("packet " + i, packet(i % 256, 0xC9, 5), host.sent());
        }
        orchestrator.setSendGain(-3f); // the second level is held 250 ms behind the first
        orchestrator.disconnect();
        orchestrator.setEqType(1);
        orchestrator.sendReset();
        orchestrator.sendSingleQuery();
        Thread.sleep(400);
        // 257 packets used up the numbers, so the first level carries 2. The held second level and
        // every command made after disconnect never go out.
        assertArrayEquals(packet(2, 0xC0, 256, 1, f(-3)), host.sent());
        shadowOf(host.socket).getInputStreamFeeder().close();
        ShadowBluetoothDevice.reset(); // the next link gets a new socket
        MixerHost again = new MixerHost();
        welcome.get().findViewById(R.id.buttonConnect).performClick();
        MixerHost.waitFor(orchestrator::isConnected);
        orchestrator.setEqType(3); // goes at once: no stale hold, nothing dropped comes back
        Thread.sleep(100);
        byte[] sent = again.sent();
        assertTrue("stalled after reconnecting", sent.length > 4);
        // Byte 4 is taken as the sequence byte, so the counter may resume at any number; the rest
        // must match a plain eq-type 3 packet.
        assertArrayEquals(packet(sent[4] & 0xFF, 0xC9, 3), sent);
        close(again, welcome);
    }

    @Test
    public void idleLinkAsksForStatusAfterFiveSeconds() throws Exception {
        MixerHost host = new MixerHost();
        ActivityController<WelcomeActivity> welcome = host.connect(Boom);
        MixerHost.idle(1100); // a Boom is not queried on connecting
        // Nothing is written while the link is idle for that second.
        assertEquals(0, host.sent().length);
        long start = System.currentTimeMillis();
        orchestrator(welcome).setEqType(2);
        // The setting goes out at once, then an unsequenced 0xA1 status query follows after five
        // seconds with nothing else sent.
        byte[] expected = concat(packet(1, 0xC9, 2), packet(-1, 0xA1));
        await(host, expected.length);
        assertTrue(System.currentTimeMillis() - start >= 4900);
        assertArrayEquals(expected, got.toByteArray());
        close(host, welcome);
    }

    @Test
    public void singleQueryWaitsForItsEcho() throws Exception {
        MixerHost host = new MixerHost();
        ActivityController<WelcomeActivity> welcome = host.connect(Solo);
        BluetoothOrchestrator orchestrator = orchestrator(welcome);
        Recorder recorder = new Recorder();
        orchestrator.addListener(recorder);
        MixerHost.idle(900);
        assertEquals(0, host.sent().length);
        MixerHost.idle(200); // a Solo is asked once, a second after connecting
        // The one query on connecting is unsequenced: 0xA0 with words 256 and 2.
        assertArrayEquals(packet(-1, 0xA0, 256, 2), host.sent());
        orchestrator.sendExtendedQuery();
        // This reply is delivered to listeners, but its words differ from the waiting query's 256,
        // 2, so the extended query stays held and nothing goes out.
        host.feed(packet(-1, 0xA0, 256, 256, 0)); // not the echo of the waiting query
        MixerHost.waitFor(() -> recorder.responses.size() == 1);
        assertEquals(0, host.sent().length);
        // This reply begins 0xA0, 256, 2 like the waiting query, which releases the extended query
        // (256, 256).
        host.feed(packet(-1, 0xA0, 256, 2, f(1)));
        MixerHost.waitFor(() -> recorder.responses.size() == 2);
        assertArrayEquals(packet(-1, 0xA0, 256, 256), host.sent());
        close(host, welcome);
    }

    @Test
    public void deviceBytesReachEveryListenerAsResponsesStatusAndCounts() throws Exception {
        MixerHost host = new MixerHost();
        ActivityController<WelcomeActivity> welcome = host.connect(Boom);
        BluetoothOrchestrator orchestrator = orchestrator(welcome);
        Recorder first = new Recorder();
        Recorder second = new Recorder() {
        };
        orchestrator.addListener(first);
        orchestrator.addListener(second);
        // A 41-byte frame whose first byte is 0x10 comes back as a Firmware response, with byte 40
        // read back as 7.
        byte[] firmware = new byte[41];
        firmware[0] = 0x10;
        firmware[40] = 7;
        byte[] bytes = concat(packet(-1, 0x4A, 257, 1, 1), MixerHost.frame(firmware),
                MixerHost.frame(0x16, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        // The cuts make pieces of 5, 25, 1 and the rest, so frames are split across reads and one
        // read is a single byte.
        int[] cuts = {0, 5, 30, 31, bytes.length};
        for (int i = 1; i < cuts.length; i++) {
            host.feed(Arrays.copyOfRange(bytes, cuts[i - 1], cuts[i]));
            Thread.sleep(20);
        }
        MixerHost.waitFor(() -> second.bytes == bytes.length && first.bytes == bytes.length);
        for (Recorder recorder : Arrays.asList(first, second)) {
            assertEquals(3, recorder.responses.size());
            BanjoResponse mute = recorder.responses.get(0);
            assertEquals(BanjoPacket, mute.getType());
            assertEquals(Arrays.asList(0x4A, 257, 1, 1),
                    Arrays.asList(mute.getCommand(), mute.getInt(2), mute.getInt(3), mute.getInt(4)));
            assertEquals(Firmware, recorder.responses.get(1).getType());
            assertEquals(7, recorder.responses.get(1).getByte(40));
            assertEquals(BTMeterLevels, recorder.responses.get(2).getType());
            assertEquals(10, recorder.responses.get(2).getByte(10));
        }
        shadowOf(host.socket).getInputStreamFeeder().close(); // the device drops the link
        MixerHost.waitFor(() -> second.status.contains("Not connected."));
        // The first listener gets exactly the lost-link line and then Not connected., and the
        // screen shows the same last line.
        assertEquals(Arrays.asList("Device connection was lost", "Not connected."), first.status);
        assertEquals("Not connected.",
                ((TextView) welcome.get().findViewById(R.id.welcome_status)).getText().toString());
        assertFalse(orchestrator.isConnected());
        close(host, welcome);
    }

    @Test
    public void assemblerSkipsJunkAndJoinsSplitAndPackedFrames() {
        List<BanjoResponse> responses = new ArrayList<BanjoResponse>();
        BanjoPacketAssembler assembler = new BanjoPacketAssembler(responses::add);
        byte[] level = packet(-1, 0xC0, 257, 1, f(-5));
        byte[] badCheck = level.clone();
        // Flipping one bit of the last byte leaves the frame's shape intact but makes its check
        // fail, so the whole frame must be dropped.
        badCheck[badCheck.length - 1] ^= 1;
        byte[] meters = MixerHost.frame(0x16, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        byte[] junk = {0, 0x55, 0x7E, 0x0B, 0x16, 1}; // a false BTMeterLevels start
        byte[] stream = concat(junk, badCheck, level, meters, level, meters);
        int split = junk.length + badCheck.length;
        // Cuts fall 7 bytes into the good level frame, then one byte before its end, then 2 bytes
        // into the last meters frame.
        int[] cuts = {0, split + 7, split + level.length - 1, stream.length - meters.length + 2, stream.length};
        int[] seen = new int[cuts.length - 1];
        for (int i = 1; i < cuts.length; i++) {
            assembler.append(Arrays.copyOfRange(stream, cuts[i - 1], cuts[i]));
            seen[i - 1] = responses.size();
        }
        // Nothing completes until the first good level's final byte. The third piece then
        // completes level, meters and level (3), and the tail adds the last meters (4).
        assertArrayEquals(new int[] {0, 0, 3, 4}, seen);
        List<BanjoResponse.ResponseType> types = new ArrayList<BanjoResponse.ResponseType>();
        for (BanjoResponse response : responses) {
            types.add(response.getType());
        }
        assertEquals(Arrays.asList(BanjoPacket, BTMeterLevels, BanjoPacket, BTMeterLevels), types);
        // getValue reads word 4 back as a float, the -5 dB that f encoded.
        assertEquals(-5f, responses.get(2).getValue(4), 0f);
        // The first response is the good level for channel 257, so neither the junk nor the
        // corrupt frame produced anything.
        assertEquals(257, responses.get(0).getInt(2));
    }

    @Test
    public void failedConnectPostsToastAndListensAgain() throws Exception {
        MixerHost host = new MixerHost();
        // Closing the socket first makes the connect attempt fail.
        host.socket.close();
        final List<String> posted = new ArrayList<String>();
        BluetoothService service = new BluetoothService(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Message 5 carries the toast text in its data. Every other message is recorded as
                // what:arg1.
                posted.add(message.what == 5 ? message.getData().getString("toast") : message.what + ":" + message.arg1);
            }
        });
        service.connect(host.reach, true);
        MixerHost.waitFor(() -> posted.size() == 3);
        assertEquals(Arrays.asList("1:2", "Unable to connect device", "1:1"), posted);
        // After the failure the service is back in state 1, the value its last state message
        // carried.
        assertEquals(1, service.getState());
        service.stop();
    }
}
