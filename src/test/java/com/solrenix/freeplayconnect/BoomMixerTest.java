/*
 * Drives the Boom mixer through its views and checks both what it shows and the packets it sends.
 * Each test builds a MixerHost, connects it as a Boom and builds BoomActivity, mostly through
 * open. Clicks, touches and drags then go to the views, and awaitSent and sentUntil are called
 * with the expected words, command first. The host, welcome and mixer fields are shared with
 * tearDown, so every test must set welcome and mixer before it ends.
 */
package com.solrenix.freeplayconnect;

import static com.solrenix.freeplayconnect.MixerHost.dragFader;
import static com.solrenix.freeplayconnect.MixerHost.lit;
import static com.solrenix.freeplayconnect.MixerHost.touch;
import static com.solrenix.freeplayconnect.MixerHost.touchFader;
import static java.lang.Float.floatToIntBits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator.FreePlayModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The Boom mixer opens from the welcome screen, and its controls send their packets.
 * Demo mode is shown by WelcomeTest (buttonDemo) and AppStartTest (the mixer opens in demo), the
 * Boom's status packets by DeviceToAppTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BoomMixerTest {
    private MixerHost host;
    private ActivityController<WelcomeActivity> welcome;
    private ActivityController<BoomActivity> mixer;

    /** Connects to the Boom and opens its mixer, laid out so that its pager pages are bound. */
    private void open() throws Exception {
        host = new MixerHost();
        welcome = host.connect(FreePlayModel.Boom);
        mixer = Robolectric.buildActivity(BoomActivity.class).setup();
        // The Boom's pager has four pages: channels 1 to 3 on pages 0 to 2 and the effects on page
        // 3, as the tests below address them.
        MixerHost.waitFor(() -> ((ViewGroup) view(R.id.channel_detail_pager)).getChildCount() == 4);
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
        return ((ViewGroup) view(R.id.channel_detail_pager)).getChildAt(page).findViewById(id);
    }

    private static boolean on(View button) {
        return ((TextView) button).getCurrentTextColor() == Color.WHITE;
    }

    /** Drags a horizontal seek bar from its middle past its right end. */
    private static void dragToEnd(View bar) {
        // Starting mid-bar and moving 10 px beyond the width drives progress past the end, where
        // it clamps at the maximum.
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() + 10, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() + 10, y);
    }

    @Test
    public void mixOpensTheBoomMixerOfTheConnectedFreePlay() throws Exception {
        host = new MixerHost();
        welcome = host.connect(FreePlayModel.Boom);
        TextView connect = welcome.get().findViewById(R.id.buttonConnect);
        assertEquals("Mix!", connect.getText().toString());
        connect.performClick();
        host.awaitSent(0xA2);
        // The intent the welcome screen started is passed on, so the mixer opens exactly as the
        // click launched it.
        Intent intent = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(BoomActivity.class.getName(), intent.getComponent().getClassName());
        mixer = Robolectric.buildActivity(BoomActivity.class, intent).setup();
        assertFalse(mixer.get().isFinishing());
    }

    @Test
    public void masterFaderSendsItsLevelAndShowsItWhileHeld() throws Exception {
        open();
        View fader = view(R.id.sliderMainVolume);
        touchFader(fader, MotionEvent.ACTION_DOWN, 70);
        // Held at 70, the label shows the level (+6 dB, with two spaces). Released, it goes back
        // to the channel name, and the packet to address 256, sub-index 256, carries 6.0 as float
        // bits.
        assertEquals("+6  dB", ((TextView) view(R.id.volMaint)).getText().toString());
        touchFader(fader, MotionEvent.ACTION_UP, 70);
        assertEquals("Main", ((TextView) view(R.id.volMaint)).getText().toString());
        host.awaitSent(0xC0, 256, 256, floatToIntBits(6f));
    }

    @Test
    public void muteSendsMinus240AsALevelAndHoldsFaderMovesUntilUnmuted() throws Exception {
        open();
        view(R.id.buttonChannel1).performClick();
        // Muting sends -240 dB as channel 1's level; none of the packets sentUntil returns up to
        // it may carry command 0x4A in word 1, where PendingPacket puts the command.
        for (int[] packet : host.sentUntil(0xC0, 257, 1, floatToIntBits(-240f))) {
            assertNotEquals(0x4A, packet[1]);
        }
        assertTrue(on(view(R.id.buttonChannel1)));
        dragFader(view(R.id.sliderSendChannel1), 30);
        // Another control's packet follows whatever the drag sent: no level.
        view(R.id.btnRecallPreset2).performClick();
        // The preset's 0xC9 packet marks a point after the drag; any 0xC0 before it would be a
        // level sent while muted.
        for (int[] packet : host.sentUntil(0xC9)) {
            assertNotEquals(0xC0, packet[1]);
        }
        view(R.id.buttonChannel1).performClick();
        // Unmuting sends the position the fader was dragged to while muted: 30 is -12 dB.
        host.awaitSent(0xC0, 257, 1, floatToIntBits(-12f));
        assertFalse(on(view(R.id.buttonChannel1)));
    }

    @Test
    public void fxSendAndEqBarsOnAChannelPageSendTheirPackets() throws Exception {
        open();
        dragToEnd(onPage(0, R.id.input_fx));
        // The FX bar at its maximum sends +12 dB to channel 1 (address 257) at sub-index 16.
        host.awaitSent(0xC0, 257, 16, floatToIntBits(12f));
        dragToEnd(onPage(1, R.id.input_high));
        // The high band of channel 2 (address 258, page 1) is sub-index 3; the last word, 24, is
        // the band's top value.
        host.awaitSent(0xC1, 258, 3, 0, 0, 0, 0, 24);
    }

    @Test
    public void effectButtonsSendTheEffectWith7AsZero() throws Exception {
        open();
        onPage(3, R.id.fx_button12).performClick();
        // Button 12 sends effect 12 and names its secondary effect.
        host.awaitSent(0xC3, 256, 12);
        assertEquals("Delay", ((TextView) onPage(3, R.id.secondary_effect_label)).getText().toString());
        onPage(3, R.id.fx_button7).performClick();
        // Button 7 sends 0 and becomes the only one of the two that is selected.
        host.awaitSent(0xC3, 256, 0);
        assertTrue(on(onPage(3, R.id.fx_button7)) && !on(onPage(3, R.id.fx_button12)));
    }

    @Test
    public void presetButtonsSendTheGlobalEq() throws Exception {
        open();
        view(R.id.btnRecallPreset2).performClick();
        // Preset 2 sends 1, and custom sends 3.
        host.awaitSent(0xC9, 1);
        assertTrue(on(view(R.id.btnRecallPreset2)) && !on(view(R.id.btnRecallPreset1)));
        // The preset image is compared by the drawable's resource id.
        assertEquals(0x7f020088, shadowOf(((ImageView) view(R.id.imgPreset2)).getDrawable()).getCreatedFromResId());
        view(R.id.btnRecallCustom).performClick();
        host.awaitSent(0xC9, 3);
    }

    @Test
    public void phaseOnABoomSendsTheInverseFlag() throws Exception {
        open();
        view(R.id.button_phase_normal).performClick();
        // From off, a tap sends a flag of 0 yet shows the button selected.
        host.awaitSent(0xC8, 0);
        assertTrue(on(view(R.id.button_phase_normal)));
    }

    @Test
    public void metersShowTheBoomsFiveMeters() throws Exception {
        open();
        for (int id : new int[] {R.id.meterSegment1, R.id.meterSegment2, R.id.meterSegment5}) {
            assertEquals(0, lit(view(id))); // unlit until a level arrives
        }
        host.feed(MixerHost.frame(0x16, 1, 2, 3, 4, 0, 0, 5, 6, 7, 8));
        // The wait is on meter 1 alone; the other strips are read once it has changed.
        MixerHost.waitFor(() -> lit(view(R.id.meterSegment1)) == 1);
        // Strips: inputs 1 and 2, the FX input (meter 5), and the master's meters 7 and 6.
        assertEquals(2, lit(view(R.id.meterSegment2)));
        assertEquals(5, lit(view(R.id.meterSegment3)));
        assertEquals(7, lit(view(R.id.meterSegment4)));
        assertEquals(6, lit(view(R.id.meterSegment5)));
    }
}
