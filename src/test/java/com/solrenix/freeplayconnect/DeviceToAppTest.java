/*
 * Checks that packets coming from the device move the mixer's views. Each test opens a model's
 * mixer and feeds frames through the MixerHost: status bodies built with body, setting echoes with
 * banjo, meter frames with frame. waitFor then polls one view that the last packet changes, and
 * the other views are read after it. The helpers read seek-bar progress, selection as white text,
 * drawable resource ids and lit segments per meter. tearDown needs the mixer and welcome fields
 * that open sets.
 */
package com.solrenix.freeplayconnect;

import static com.solrenix.freeplayconnect.MixerHost.banjo;
import static com.solrenix.freeplayconnect.MixerHost.frame;
import static com.solrenix.freeplayconnect.MixerHost.lit;
import static com.solrenix.freeplayconnect.MixerHost.waitFor;
import static java.lang.Float.floatToIntBits;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator.FreePlayModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;

/** The device's packets, fed into the socket, move the mixer's views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DeviceToAppTest {
    private MixerHost host;
    private ActivityController<WelcomeActivity> welcome;
    private ActivityController<? extends Activity> mixer;

    /** Connects to the model and opens its mixer, laid out so that its pager pages are bound. */
    private void open(FreePlayModel model, Class<? extends Activity> type) throws Exception {
        host = new MixerHost();
        welcome = host.connect(model);
        mixer = Robolectric.buildActivity(type).setup();
        waitFor(() -> ((ViewGroup) view(R.id.channel_detail_pager)).getChildCount() > 0);
    }

    @After
    public void tearDown() {
        mixer.pause().stop().destroy();
        welcome.get().orchestrator.disconnect();
    }

    private <T extends View> T view(int id) {
        return mixer.get().findViewById(id);
    }

    /** A view on the pager's page at this position (pages are added in order of position). */
    private <T extends View> T onPage(int page, int id) {
        // getChildAt returns null while that page is not yet a child, and findViewById then fails,
        // so the pager must be laid out first.
        return ((ViewGroup) view(R.id.channel_detail_pager)).getChildAt(page).findViewById(id);
    }

    private static int[] progress(View... bars) {
        int[] progress = new int[bars.length];
        for (int i = 0; i < bars.length; i++) {
            progress[i] = ((SeekBar) bars[i]).getProgress();
        }
        return progress;
    }

    /** A control drawn as selected: white text. */
    private static boolean on(View button) {
        return ((TextView) button).getCurrentTextColor() == Color.WHITE;
    }

    /**
     * Robolectric records the resource id a drawable was created from; the tests compare these
     * ids.
     */
    private static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private int icon(int id) {
        return res(((ImageView) view(id)).getDrawable());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The lit segments of these meters, 1 to 8. */
    private int[] meters(int... meters) {
        // Indexed by meter number minus one, so meters(1) reads meterSegment1.
        int[] ids = {R.id.meterSegment1, R.id.meterSegment2, R.id.meterSegment3, R.id.meterSegment4,
                R.id.meterSegment5, R.id.meterSegment6, R.id.meterSegment7, R.id.meterSegment8};
        int[] lit = new int[meters.length];
        for (int i = 0; i < meters.length; i++) {
            lit[i] = lit(view(ids[meters[i] - 1]));
        }
        return lit;
    }

    private void feed(byte[]... frames) throws Exception {
        for (byte[] frame : frames) {
            host.feed(frame);
        }
    }

    /** A body of this tag and size; then pairs of offset and value: a Float as 4 bytes, else 1. */
    private static byte[] body(int tag, int size, Number... fields) {
        // ByteBuffer writes big-endian and its absolute puts leave the position alone; byte 0
        // holds the tag and unwritten bytes stay 0. byteValue keeps the low 8 bits, so 224 is
        // written as 0xE0.
        ByteBuffer body = ByteBuffer.allocate(size).put(0, (byte) tag);
        for (int i = 0; i < fields.length; i += 2) {
            // A Float value takes 4 bytes, so its offset plus 4 must fit within size; 0x13's float
            // at 21 ends at 25 of 29.
            if (fields[i + 1] instanceof Float) {
                body.putFloat(fields[i].intValue(), fields[i + 1].floatValue());
            } else {
                body.put(fields[i].intValue(), fields[i + 1].byteValue());
            }
        }
        return body.array();
    }

    @Test
    public void soloStatusSetsStatusEachTimeAndControlsOnlyOnTheFirstPacket() throws Exception {
        open(FreePlayModel.Solo, SoloActivity.class);
        // Faders 1 +12 dB, 2 off, phones -12 dB; send 1 -24 dB; EQ 1 low/mid/high 0/12/24; input 1 and
        // phones muted; global EQ 3; effect 5; mode flags 1 (second only); FX on; phase on; status
        // icons 0 1 2; LED off; factory preset 3.
        host.feed(frame(body(0x14, 42, 1, 224, 2, 128, 3, 0, 4, 12, 5, 24, 6, 0, 26, 160, 29, 8, 30, 1,
                31, 2, 32, 5, 33, 1, 34, 1, 35, 1, 36, 0, 37, 1, 38, 2, 39, 0, 41, 2)));
        // Byte 224 is fader 1's +12 dB, its top, reached at progress 100.
        waitFor(() -> progress(view(R.id.sliderSendChannel1))[0] == 100);
        // -12 dB on the phones fader gives 30, the -24 dB send gives 17, and EQ 0/12/24 gives
        // 0/50/100, 50 being flat.
        assertArrayEquals(new int[] {0, 30, 17, 0, 50, 100}, progress(view(R.id.sliderSendChannel2),
                view(R.id.sliderMainVolume), onPage(0, R.id.input_fx), onPage(0, R.id.input_low),
                onPage(0, R.id.input_mid), onPage(0, R.id.input_high)));
        assertTrue(on(view(R.id.buttonChannel1)) && on(view(R.id.buttonChannelMain)));
        assertFalse(on(view(R.id.buttonChannel2)) || on(view(R.id.buttonChannelFx)));
        assertTrue(on(view(R.id.btnRecallPreset3)) && on(onPage(5, R.id.fx_button5)));
        assertTrue(!on(view(R.id.button_mode_one)) && on(view(R.id.button_mode_two)));
        assertEquals(View.VISIBLE, view(R.id.img_fx).getVisibility());
        assertTrue(on(view(R.id.button_phase_normal)));
        assertEquals(0x7f020061, icon(R.id.mode_icon_one));
        assertEquals(0x7f020063, icon(R.id.mode_icon_record));
        assertEquals("LED On", text(view(R.id.button_toggle_leds)));
        assertEquals(0x7f02007a, res(view(R.id.button_factory_preset_3).getBackground()));
        assertEquals(0x7f020079, res(view(R.id.button_factory_preset_1).getBackground()));

        // The next packet refreshes the status icons (clamped to the last one) and the LED only.
        host.feed(frame(body(0x14, 42, 1, 0, 36, 9, 37, 0, 39, 1)));
        // Byte 39 of 0 read LED On in the first packet; 1 here reads LED Off.
        waitFor(() -> "LED Off".equals(text(view(R.id.button_toggle_leds))));
        assertEquals(0x7f020064, icon(R.id.mode_icon_one));
        // Icon byte 37 is now 0, the value that icon one showed in the first packet.
        assertEquals(0x7f020061, icon(R.id.mode_icon_two));
        // Byte 1 is 0 in this packet, but fader 1 stays at 100 because controls come from the
        // first packet only.
        assertEquals(100, progress(view(R.id.sliderSendChannel1))[0]);
    }

    @Test
    public void boomStatusSetsChannelsMasterPhaseEffectAndPreset() throws Exception {
        open(FreePlayModel.Boom, BoomActivity.class);
        // Channels 1 and 2 share 0x11. Channel 2's fader, FX send and EQ bytes sit at 20, 28 and
        // 36 to 38, 19 bytes past channel 1's 1, 9 and 17 to 19. 0x12 lays out channel 3 as
        // channel 1, and 0x13 holds the master level at 21, effect 26, preset 27 and phase 28.
        feed(frame(body(0x11, 39, 1, -12f, 9, 0f, 17, 0, 18, 12, 19, 24, 20, 12f, 28, -12f, 36, 24, 37, 0, 38, 12)),
                frame(body(0x12, 39, 1, -36f, 9, 12f, 17, 12, 18, 24, 19, 0)),
                frame(body(0x13, 29, 21, 6f, 26, 11, 27, 3, 28, 1)));
        // Phase comes from 0x13, the last body fed.
        waitFor(() -> on(view(R.id.button_phase_normal)));
        int[] faders = {R.id.sliderSendChannel1, R.id.sliderSendChannel2, R.id.sliderSendChannel3, R.id.sliderMainVolume};
        // Levels and sends map -36, -12, 0 and +12 dB to 5, 30, 50 and 100; EQ bytes 0, 12 and 24
        // map to 0, 50 and 100.
        int[][] expected = {{30, 50, 0, 50, 100}, {100, 30, 100, 0, 50}, {5, 100, 50, 100, 0}};
        for (int ch = 0; ch < 3; ch++) {
            assertArrayEquals(expected[ch], progress(view(faders[ch]), onPage(ch, R.id.input_fx),
                    onPage(ch, R.id.input_low), onPage(ch, R.id.input_mid), onPage(ch, R.id.input_high)));
        }
        // +6 dB gives 70, the same point from which BoomMixerTest's master fader sends +6.
        assertEquals(70, progress(view(faders[3]))[0]);
        assertTrue(on(onPage(3, R.id.fx_button11)) && !on(onPage(3, R.id.fx_button1)));
        // Effect 11 also renames page 0's send label.
        assertEquals("Delay Send", text(onPage(0, R.id.send_label)));
        // Preset byte 3 selects custom, the button that sends 3 in BoomMixerTest.
        assertTrue(on(view(R.id.btnRecallCustom)) && !on(view(R.id.btnRecallPreset1)));
        assertEquals(0x7f02008c, icon(R.id.imgCustom));
    }

    @Test
    public void echoedSettingsMoveTheirControls() throws Exception {
        open(FreePlayModel.Solo, SoloActivity.class);
        // Addresses from 257 are channels: 258 is shown by the second channel fader, and 259 and
        // 260 by pager pages 2 and 3, while 256 is the mixer. The 0xC1 echo sets EQ sub-index 2,
        // the mid band, to 24.
        feed(banjo(0xC0, 258, 1, floatToIntBits(-12f)),
                banjo(0xC0, 256, 16, floatToIntBits(12f)), // on the mixer, sub-index 16 is a level
                banjo(0xC0, 259, 16, floatToIntBits(12f)), // on an input, the FX send
                banjo(0xC1, 260, 2, 0, 0, 0, 0, 24),
                banjo(0x4A, 257, 1, 1),
                banjo(0xC0, 257, 1, floatToIntBits(12f)), // a muted channel keeps its level
                banjo(0xC8, 1), banjo(0xCB, 3), banjo(0xC3, 256, 0), banjo(0xC9, 1));
        waitFor(() -> on(view(R.id.btnRecallPreset2)));
        // -12 dB gives 30 and +12 gives 100; channel 1 reads 50, not 100, because the 0x4A echo
        // muted it first.
        assertArrayEquals(new int[] {30, 100, 100, 100, 50}, progress(view(R.id.sliderSendChannel2),
                view(R.id.sliderSendMon7c8), onPage(2, R.id.input_fx), onPage(3, R.id.input_mid),
                view(R.id.sliderSendChannel1)));
        assertTrue(on(view(R.id.buttonChannel1)));
        assertTrue(on(view(R.id.button_phase_normal)));
        view(R.id.button_phase_normal).performClick(); // the device's phase is on: a tap turns it off
        host.awaitSent(0xC8, 0);
        assertFalse(on(view(R.id.button_phase_normal)));
        // The 0xCB 3 echo leaves neither mode button selected.
        assertFalse(on(view(R.id.button_mode_one)) || on(view(R.id.button_mode_two)));
        assertTrue(on(onPage(5, R.id.fx_button7))); // effect 0 is effect 7

        host.feed(banjo(0xC5, 256, 9));
        // 0xC5 selects an effect too, and only one effect stays selected.
        waitFor(() -> on(onPage(5, R.id.fx_button9)));
        assertFalse(on(onPage(5, R.id.fx_button7)));
    }

    @Test
    public void comboMetersShowTheirFourFrames25msApart() throws Exception {
        open(FreePlayModel.Solo, SoloActivity.class);
        // The first frame fills meters 1 to 8 from bytes 1 to 4 and 7 to 10. Meter 1's next three
        // frames sit at bytes 12, 23 and 34, 11 bytes apart, with every other meter 0 there.
        host.feed(frame(body(0x15, 44, 1, 1, 2, 2, 3, 3, 4, 4, 7, 5, 8, 6, 9, 7, 10, 8, 12, 2, 23, 3, 34, 4)));
        waitFor(() -> meters(1)[0] == 1);
        // Solo strips show meters 1 to 5, 7, 8 and 6.
        assertArrayEquals(new int[] {2, 3, 4, 5, 7, 8, 6}, meters(2, 3, 4, 5, 6, 7, 8));
        for (int frame = 2; frame <= 4; frame++) {
            // Each 25 of idling moves on one frame: meter 1 reads 2, 3, 4 while meter 2 falls to
            // 0.
            MixerHost.idle(25);
            assertArrayEquals(new int[] {frame, 0}, meters(1, 2));
        }
    }

    @Test
    public void btMetersLightSegmentsAndDropCountsAbove8() throws Exception {
        open(FreePlayModel.Solo, SoloActivity.class);
        // The bytes after 0x16 set meters 1 and 2, here 3 and 5.
        host.feed(frame(0x16, 3, 5, 0, 0, 0, 0, 0, 0, 0, 0));
        waitFor(() -> meters(1)[0] == 3);
        host.feed(frame(0x16, 4, 9, 0, 0, 0, 0, 0, 0, 0, 0));
        waitFor(() -> meters(1)[0] == 4);
        assertArrayEquals(new int[] {5, 0}, meters(2, 3)); // 9 leaves meter 2 as it was
    }

    @Test
    public void wordMetersLightSegmentsFromScaledValues() throws Exception {
        open(FreePlayModel.Solo, SoloActivity.class);
        // Words 1, 2, 7, 9 and 8 go to meters 1 to 5; 3.75e7 is a segment, any 0.1 of one lights it.
        host.feed(frame(body(0x02, 40, 4, 5.2f * 3.75e7f, 8, 0.05f * 3.75e7f, 28, 3.75e7f, 32, 3 * 3.75e7f,
                36, 2 * 3.75e7f)));
        // Offset 4 is word 1: 5.2 segments lights 6, since the partial 0.2 is above 0.1.
        waitFor(() -> meters(1)[0] == 6);
        // 0.05 of a segment lights none; words 7, 9 and 8 (offsets 28, 36, 32) light 1, 2 and 3.
        assertArrayEquals(new int[] {0, 1, 2, 3}, meters(2, 3, 4, 5));
    }

    @Test
    public void firmwareSetsVersionTextsAndTheDialog() throws Exception {
        open(FreePlayModel.Solo, SoloActivity.class);
        view(R.id.buttonSoloFirmwareVersionInfo).performClick();
        // Before any firmware packet, the button opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Model "SOLO": its Bluetooth version is bytes 27 and 26.
        host.feed(frame(body(0x10, 41, 4, 1, 5, 2, 6, 3, 7, 4, 8, 0x53, 9, 0x4F, 10, 0x4C, 11, 0x4F, 12, 5, 13, 6,
                14, 7, 15, 8, 16, 1, 17, 2, 18, 3, 19, 4, 21, 9, 23, 10, 25, 1, 26, 2, 27, 3, 40, 7)));
        // Byte pairs 16-17 and 18-19 read as big-endian 16-bit numbers: 1*256+2 = 258 and 3*256+4
        // = 772. DSP uses bytes 21 and 23, and the revision uses byte 40.
        waitFor(() -> text(view(R.id.solo_version_banjo)).equals("Banjo Version: 1.2.3.4"));
        String[] texts = {"Banjo Version: 1.2.3.4", "Model Version: SOLO", "Device Map Version: 5.6.7.8",
                "BlueTooth Version: 3.2", "Host Version: 258.772", "DSP Version: 9.10", "Hardware Revision: 7"};
        int[] ids = {R.id.solo_version_banjo, R.id.solo_version_model, R.id.solo_version_hardware,
                R.id.solo_version_bluetooth, R.id.solo_version_master, R.id.solo_version_slave,
                R.id.solo_version_taper};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(view(ids[i])));
        }
        view(R.id.buttonSoloFirmwareVersionInfo).performClick();
        // Once the versions have arrived, the button opens a dialog listing the seven texts, each
        // followed by a newline.
        assertEquals(String.join("\n", texts) + "\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
