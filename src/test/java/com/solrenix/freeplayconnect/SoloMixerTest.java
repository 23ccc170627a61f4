/*
 * Drives the Solo mixer screen under Robolectric in an 800 by 480 dp landscape configuration. Each
 * test builds a MixerHost, goes through WelcomeActivity (a real connect as Solo, or demo mode),
 * opens SoloActivity and idles so the layout has sizes. Clicks, touches and slides are then
 * checked against view visibility, drawables and texts, and against the packets the app writes,
 * which MixerHost parses off the socket and hands out in order. Because awaitSent and sentUntil
 * drop every packet up to and including the match, a test must await its packets in the order the
 * app sends them.
 */
package com.solrenix.freeplayconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solrenix.freeplayconnect.MixerHost.frame;
import static com.solrenix.freeplayconnect.MixerHost.dragFader;
import static com.solrenix.freeplayconnect.MixerHost.idle;
import static com.solrenix.freeplayconnect.MixerHost.touch;
import static com.solrenix.freeplayconnect.MixerHost.touchFader;
import static com.solrenix.freeplayconnect.MixerHost.waitFor;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/** The Solo mixer screen, connected to a paired "Reach" or in demo mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SoloMixerTest {
    /**
     * Drawable resource ids that res() is compared with: OFF for an unmuted or unselected button,
     * ON for the selected one, MUTED for a muted channel.
     */
    private static final int OFF = 0x7f020079, ON = 0x7f02007a, MUTED = 0x7f02007b;
    private MixerHost host;
    private BluetoothOrchestrator orchestrator;
    private ActivityController<SoloActivity> solo;
    private SoloActivity a;

    /**
     * Fills host, orchestrator, solo and a for one test. The orchestrator is taken from
     * WelcomeActivity in both paths so that tearDown can disconnect it.
     */
    private void start(boolean demo) {
        try {
            host = new MixerHost();
        } catch (IOException e) {
            // The MixerHost constructor declares IOException; rethrowing it unchecked spares every
            // test a throws clause.
            throw new UncheckedIOException(e);
        }
        ActivityController<WelcomeActivity> welcome;
        // Demo mode clicks through as a user would but never waits for a connection, so tests
        // started this way check only the screen.
        if (demo) {
            welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
            welcome.get().findViewById(R.id.imageSolo).performClick();
            welcome.get().findViewById(R.id.buttonDemo).performClick();
        } else {
            welcome = host.connect(BluetoothOrchestrator.FreePlayModel.Solo);
        }
        orchestrator = welcome.get().orchestrator;
        open();
    }

    /**
     * Also reopens the screen after a test destroys it, which checks what outlives the activity.
     */
    private void open() {
        solo = Robolectric.buildActivity(SoloActivity.class).setup();
        a = solo.get();
        idle(100); // lays the screen out, so faders and seek bars have their size
    }

    @After
    public void tearDown() {
        // Both are null when a test failed before start got that far.
        if (solo != null) {
            solo.pause().stop().destroy();
        }
        if (orchestrator != null) {
            orchestrator.disconnect();
        }
    }

    /** Whether one of these packets has words 1.. beginning with words. */
    private static boolean has(List<int[]> packets, int... words) {
        // Word 0, the header, is skipped. copyOfRange pads with zeros past the packet's end, so
        // words longer than the packet can still match trailing zeros.
        for (int[] p : packets) {
            if (Arrays.equals(words, Arrays.copyOfRange(p, 1, words.length + 1))) {
                return true;
            }
        }
        return false;
    }

    private static int db(float dB) {
        // Packets carry a level as the raw IEEE 754 bits of a float, e.g. db(6) is 0x40C00000 and
        // db(-12) is 0xC1400000.
        return Float.floatToIntBits(dB);
    }

    /** Drags a horizontal seek bar in from its left to where its progress is p. */
    private static void slide(View bar, int p) {
        // The track spans the width minus both paddings; with width 300, paddings 16 and p 75, x
        // is 16 + 0.75 * 268 = 217.
        float x = bar.getPaddingLeft() + p / 100f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // The press lands a full width left of the bar, so reaching x is a move followed by a
        // release there.
        touch(bar, ACTION_DOWN, -bar.getWidth(), 1);
        touch(bar, ACTION_MOVE, x, 1);
        touch(bar, ACTION_UP, x, 1);
    }

    /** Taps a view as a finger does, at its centre through the window, so whatever lies over it gets the touch. */
    private void finger(View view) {
        int[] at = new int[2];
        // Window coordinates are needed because the touch is dispatched from the decor view, which
        // routes it to the topmost view at that point.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        touch(a.getWindow().getDecorView(), ACTION_DOWN, x, y);
        touch(a.getWindow().getDecorView(), ACTION_UP, x, y);
        // Runs work posted to the main looper, such as the click a view posts on release, before
        // the test checks its effect.
        idle(0);
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private int vis(int id) {
        return v(id).getVisibility();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String text(int id) {
        return text(v(id));
    }

    private void click(int id) {
        v(id).performClick();
    }

    private int res(int id) {
        return res(v(id));
    }

    private static int res(View v) {
        // Image views are judged by their drawable, all others by their background; the shadow
        // reports the resource id each was loaded from.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    private int color(int id) {
        return ((TextView) v(id)).getCurrentTextColor();
    }

    /** The pager's channel page of this title. */
    private View page(String title) {
        ViewPager pager = (ViewPager) v(R.id.channel_detail_pager);
        // Only pages the pager has already created are its children, so the title must be on or
        // near the current page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View t = pager.getChildAt(i).findViewById(R.id.input_title);
            if (t != null && title.equals(text(t))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void fadersSendTheirLevelThroughTheTaperAndShowItWhileDragged() {
        start(false);
        // The eighth row, the main volume, is pressed at 70 but then moved to 50 before release.
        int[][] faders = { // slider, label, channel, sub-index, progress
                {R.id.sliderSendChannel1, R.id.txtSliderSendChannel1, 257, 1, 70},
                {R.id.sliderSendChannel2, R.id.txtSliderSendChannel2, 258, 1, 30},
                {R.id.sliderSendChannel3, R.id.txtSliderSendChannel3, 259, 1, 5},
                {R.id.sliderSendChannel4, R.id.txtSliderSendChannel4, 260, 1, 0},
                {R.id.sliderSendChannel5, R.id.txtSliderSendChannel5, 263, 1, 100},
                {R.id.sliderSendMon5c6, R.id.txtSendMon5c6, 256, 7, 70},
                {R.id.sliderSendMon7c8, R.id.txtSendMon7c8, 256, 16, 30},
                {R.id.sliderMainVolume, R.id.volMaint, 256, 5, 70}};
        // What each row sends on release; progress 0 sends -240 dB while the label shows minus
        // infinity.
        float[] dB = {6, -12, -36, -240, 12, 6, -12, 0};
        String[] shown = {"+6  dB", "-12  dB", "-36  dB", "-\u221e dB", "+12  dB", "+6  dB", "-12  dB", "0  dB"};
        for (int i = 0; i < 8; i++) {
            int[] f = faders[i];
            String before = text(f[1]);
            // The label is read while the finger is still down, when it shows the level in dB.
            touchFader(v(f[0]), ACTION_DOWN, f[4]);
            if (i == 7) {
                touchFader(v(f[0]), ACTION_MOVE, 50); // 0 dB sits at progress 50
            }
            assertEquals(shown[i], text(f[1]));
            touchFader(v(f[0]), ACTION_UP, i == 7 ? 50 : f[4]);
            // Released faders send 0xC0, channel, sub-index and the level bits; 70 gives +6 dB, 30
            // gives -12, 5 gives -36, 100 gives +12 and 50 gives 0.
            host.awaitSent(0xC0, f[2], f[3], db(dB[i]));
            if (i == 4) { // the main fader's label gives way to its image again
                assertEquals(INVISIBLE, vis(f[1]));
                assertEquals(VISIBLE, vis(R.id.lblChannelAux5));
            } else {
                // Every other label returns to the text it had before the press.
                assertEquals(before, text(f[1]));
            }
        }
    }

    @Test
    public void muteButtonsToggleTheirChannelStyleAndSendMutePackets() {
        start(false);
        // Each row holds a mute button, its channel and its sub-index, in the same order as the
        // faders.
        int[][] mutes = {{R.id.buttonChannel1, 257, 1}, {R.id.buttonChannel2, 258, 1}, {R.id.buttonChannel3, 259, 1},
                {R.id.buttonChannel4, 260, 1}, {R.id.buttonChannelBt, 263, 1}, {R.id.buttonChannelFx, 256, 7},
                {R.id.buttonChannelMonitor, 256, 16}, {R.id.buttonChannelMain, 256, 5}};
        for (int[] m : mutes) {
            click(m[0]);
            assertEquals(MUTED, res(m[0]));
            assertEquals(Color.WHITE, color(m[0]));
            // A mute sends 0x4A, channel, sub-index and 1.
            host.awaitSent(0x4A, m[1], m[2], 1);
        }
        // A second click on the same button unmutes it and sends 0.
        click(R.id.buttonChannel3);
        assertEquals(OFF, res(R.id.buttonChannel3));
        assertEquals(Color.BLACK, color(R.id.buttonChannel3));
        host.awaitSent(0x4A, 259, 1, 0);
    }

    @Test
    public void stripDetailFocusesTheStripAndPagesItsChannel() {
        start(false);
        ViewPager pager = (ViewPager) v(R.id.channel_detail_pager);
        int[] strips = {R.id.stripChannel1, R.id.stripChannel2, R.id.stripChannel3, R.id.stripChannel4,
                R.id.stripChannelAudio, R.id.stripChannelBt};
        click(R.id.buttonDisplayChannel2);
        // Lets the strip and pager transitions run out before visibility is read.
        idle(600);
        assertEquals(VISIBLE, pager.getVisibility());
        // Pager items are zero based, so item 1 is Ch 2.
        assertEquals(1, pager.getCurrentItem());
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 1 ? VISIBLE : INVISIBLE, vis(strips[i]));
        }
        View page = page("Ch 2");
        int[][] bars = {{R.id.input_low, 75}, {R.id.input_mid, 50}, {R.id.input_high, 100}, {R.id.input_fx, 30}};
        for (int[] bar : bars) {
            slide(page.findViewById(bar[0]), bar[1]);
        }
        int[] bytes = {18, 12, 24}; // bands low, mid, high: progress / 4.1666665
        for (int band = 1; band <= 3; band++) {
            // Each band is awaited in turn, so the app must send low, mid and high in that order
            // and the fx send after them.
            host.awaitSent(0xC1, 258, band, 0, 0, 0, 0, bytes[band - 1]);
        }
        host.awaitSent(0xC0, 258, 16, db(-12));

        // Tapped through the window, so the touch reaches whatever lies over the next button.
        finger(page.findViewById(R.id.button_next));
        assertEquals(2, pager.getCurrentItem());
        page("Ch 3").findViewById(R.id.button_prev).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The fx button jumps straight to item 5 from any channel page.
        page.findViewById(R.id.button_fx).performClick();
        assertEquals(5, pager.getCurrentItem());
        // Jumps to item 4 without scrolling; the fx input page's next button then leads to item 5.
        pager.setCurrentItem(4, false);
        idle(300);
        finger(v(R.id.fx_input_next));
        assertEquals(5, pager.getCurrentItem());
        pager.setCurrentItem(1); // a swipe back
        idle(300);
        // The visible strip follows the page the pager settles on.
        assertEquals(VISIBLE, vis(R.id.stripChannel2));
        assertEquals(INVISIBLE, vis(R.id.stripChannelBt));

        // A second click on the same display button closes the detail and restores every strip to
        // full alpha.
        click(R.id.buttonDisplayChannel2);
        idle(600);
        assertEquals(INVISIBLE, pager.getVisibility());
        for (int id : strips) {
            assertEquals(VISIBLE, vis(id));
            assertEquals(1f, v(id).getAlpha(), 0f);
        }
    }

    @Test
    public void effectsGlobalEqPresetsAndTabsSelectOneAndSendIt() {
        start(false);
        int[][] effects = {{7, 0}, {9, 9}, {16, 16}}; // button, effect number sent
        String[] names = {"Reverb", "Chorus", "Delay"};
        for (int i = 0; i < 3; i++) {
            // Button 7 sends effect 0, while buttons 9 and 16 send their own numbers.
            click(fx(effects[i][0]));
            host.awaitSent(0xC3, 256, effects[i][1]);
            // Exactly one of the sixteen effect buttons shows ON after each pick.
            for (int n = 1; n <= 16; n++) {
                assertEquals(n == effects[i][0] ? ON : OFF, res(fx(n)));
            }
            assertEquals(names[i], text(R.id.txtSendMon5c6));
            assertEquals(names[i] + " Send", text(R.id.send_label));
        }

        int[] presets = {R.id.btnRecallPreset1, R.id.btnRecallPreset2, R.id.btnRecallPreset3, R.id.btnRecallCustom};
        int[] icons = {R.id.imgPreset1, R.id.imgPreset2, R.id.imgPreset3, R.id.imgCustom};
        // The order starts away from the first preset and ends back on it, so each preset is both
        // selected and deselected.
        for (int p : new int[] {2, 3, 0}) {
            click(presets[p]);
            host.awaitSent(0xC9, p);
            for (int i = 0; i < 4; i++) {
                assertEquals(i == p ? ON : OFF, res(presets[i]));
                // The expected icon id is a base plus 2 * i, using the higher base only for the
                // selected preset.
                assertEquals((i == p ? 0x7f020086 : 0x7f020085) + 2 * i, res(icons[i]));
            }
        }

        int[] tabs = {R.id.btnTabGeq, R.id.btnTabEq, R.id.btnTabDyn, R.id.btnTabInput, R.id.btnTabSettings,
                R.id.btnTabFactory, R.id.btnTabOptions};
        int[] pages = {R.id.mixer_strip_geq, R.id.mixer_strip_eq, R.id.mixer_strip_dyn, R.id.mixer_strip_input,
                R.id.mixer_strip_settings, R.id.mixer_strip_factory, R.id.mixer_strip_options};
        // Only the clicked tab's page is visible; all six others are INVISIBLE.
        for (int t : new int[] {4, 0, 6}) {
            click(tabs[t]);
            for (int i = 0; i < 7; i++) {
                assertEquals(i == t ? VISIBLE : INVISIBLE, vis(pages[i]));
            }
        }
    }

    private int fx(int n) {
        // Looks the id up by name at run time; getIdentifier returns 0 when no such id exists.
        return a.getResources().getIdentifier("fx_button" + n, "id", a.getPackageName());
    }

    @Test
    public void settingsButtonsChangeTheirStateAndSendIt() {
        start(false);
        click(R.id.button_phase_normal);
        assertEquals(0x7f020074, res(R.id.button_phase_normal));
        host.awaitSent(0xC8, 1);
        click(R.id.button_phase_invert);
        // Inverting the phase sends 0xE1 rather than a 0xC8 packet.
        host.awaitSent(0xE1);

        click(R.id.button_mode_one); // both side monitors start on
        assertEquals(0x7f020073, res(R.id.button_mode_one));
        assertEquals(0x7f0200a3, res(R.id.modeIconOne));
        host.awaitSent(0xCB, 1);
        click(R.id.button_mode_two);
        assertEquals(0x7f0200a5, res(R.id.modeIconTwo));
        // With mode one already switched, the second mode button sends 3.
        host.awaitSent(0xCB, 3);

        View fx = v(R.id.layout_channel_details_controls).findViewById(R.id.button_fx);
        fx.performClick();
        assertEquals(0x7f020098, res(fx));
        assertEquals(VISIBLE, vis(R.id.img_fx));
        // The fx button of the master detail controls sends 0xCA with 1 and shows the fx image.
        host.awaitSent(0xCA, 1);

        click(R.id.button_toggle_leds);
        assertEquals("LED On", text(R.id.button_toggle_leds));
        host.awaitSent(0xCD, 0);

        click(R.id.button_factory_preset_2);
        assertEquals(ON, res(R.id.button_factory_preset_2));
        assertEquals(OFF, res(R.id.button_factory_preset_1));
        // Factory presets are sent zero based, so the second one sends 1.
        host.awaitSent(0xCC, 1);

        click(R.id.button_factory_reset);
        // The negative button cancels the reset dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        click(R.id.button_toggle_leds);
        // The next LED click serves as a marker: no 0xE0 among the packets sent up to it proves
        // the cancelled reset sent nothing.
        assertFalse(has(host.sentUntil(0xCD, 1), 0xE0));
        click(R.id.button_factory_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.awaitSent(0xE0);
    }

    @Test
    public void memorySavesRecallsAndResetsTheMixerPerModel() {
        start(false);
        // Mode 0 is MODE_PRIVATE; the keys are prefixed with the model name.
        SharedPreferences prefs = a.getSharedPreferences("freePlaySettings", 0);
        int[] loads = {R.id.button_load_preset_1, R.id.button_load_preset_2, R.id.button_load_preset_3};
        // Progress 70 is stored as a gain of 6 dB.
        dragFader(v(R.id.sliderSendChannel1), 70);
        click(R.id.buttonChannel2);
        click(R.id.button_save_preset_1);
        assertTrue(prefs.getBoolean("Solo-preset-1-exists", false));
        assertEquals(6f, prefs.getFloat("Solo-preset-1-channel1-gain", 0), 0f);
        assertTrue(v(loads[0]).isEnabled());
        // A load button stays disabled until its slot has been saved.
        assertFalse(v(loads[1]).isEnabled());

        click(R.id.button_reset_memory);
        assertEquals(50, ((SeekBar) v(R.id.sliderSendChannel1)).getProgress());
        // The memory reset puts the channel faders at 50 but the main volume at 0.
        assertEquals(0, ((SeekBar) v(R.id.sliderMainVolume)).getProgress());
        assertEquals(OFF, res(R.id.buttonChannel2));
        host.awaitSent(0x4A, 258, 1, 0);
        host.awaitSent(0xCA, 0); // the last of the resent settings

        click(loads[0]);
        assertEquals("Memory number 1 recalled.", ShadowToast.getTextOfLatestToast());
        assertEquals(70, ((SeekBar) v(R.id.sliderSendChannel1)).getProgress());
        assertEquals(MUTED, res(R.id.buttonChannel2));
        // Collects every packet the recall sent, up to its last settings packet.
        List<int[]> recalled = host.sentUntil(0xCA, 0);
        int[][] channels = {{257, 1}, {258, 1}, {259, 1}, {260, 1}, {263, 1}, {256, 7}, {256, 16}, {256, 5}};
        for (int[] c : channels) {
            // A mute packet is resent for all eight channels, and only channel 258, muted before
            // saving, gets 1.
            assertTrue(has(recalled, 0x4A, c[0], c[1], c[0] == 258 ? 1 : 0));
        }
        assertTrue(has(recalled, 0xC0, 257, 1, db(6)));
        click(loads[1]);
        assertEquals("No settings stored at memory number 2.", ShadowToast.getTextOfLatestToast());

        TextView name = (TextView) v(R.id.edit_preset_name_2);
        name.setText("Gig night");
        // The name is stored when the IME action is done, not on every keystroke.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Destroying and rebuilding the activity shows that the name and the enabled load button
        // come back from SharedPreferences.
        solo.pause().stop().destroy();
        open();
        assertEquals("Gig night", text(R.id.edit_preset_name_2));
        assertTrue(v(loads[0]).isEnabled());
    }

    @Test
    public void firmwareInfoShowsOnceTheDeviceHasSentItsFirmware() throws IOException {
        start(false);
        assertEquals(VISIBLE, vis(R.id.buttonSoloFirmwareVersionInfo));
        click(R.id.buttonSoloFirmwareVersionInfo);
        // Before any firmware arrives the button is visible, but clicking it opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The body is 41 bytes: type 0x10 at offset 0, the version fields from offset 4, the
        // hardware revision at offset 40, zeros elsewhere.
        byte[] body = new byte[41];
        body[0] = 0x10;
        byte[] fields = {1, 2, 3, 4, 'S', 'O', 'L', 'O', 5, 6, 7, 8, 0, 1, 0, 2, 0, 3, 0, 4, 0, 0, 9, 7};
        System.arraycopy(fields, 0, body, 4, fields.length);
        body[40] = 5;
        host.feed(frame(body));
        // The frame is read off the socket by a real thread, so the test polls until the first
        // field is shown.
        waitFor(() -> text(R.id.solo_version_banjo).equals("Banjo Version: 1.2.3.4"));
        String[] expected = {"Banjo Version: 1.2.3.4", "Model Version: SOLO", "Device Map Version: 5.6.7.8",
                "BlueTooth Version: 7.9", "Host Version: 1.2", "DSP Version: 3.4", "Hardware Revision: 5"};
        int[] views = {R.id.solo_version_banjo, R.id.solo_version_model, R.id.solo_version_hardware,
                R.id.solo_version_bluetooth, R.id.solo_version_master, R.id.solo_version_slave, R.id.solo_version_taper};
        for (int i = 0; i < 7; i++) {
            assertEquals(expected[i], text(views[i]));
        }
        click(R.id.buttonSoloFirmwareVersionInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message is the seven lines, each ending in a newline.
        assertEquals(String.join("\n", expected) + "\n", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void statsLineCountsEachSecondAndTheOverlayShowsWhenTheLinkIsGone() throws IOException {
        start(false);
        // One 0x16 frame is fed, so the stats line must count exactly one meter message in a
        // second.
        host.feed(frame(new byte[] {0x16, 1, 2, 3, 4, 0, 0, 5, 6, 7, 8}));
        waitFor(() -> text(R.id.solo_stats_usb_service).matches("Banjo bytes per second: \\d+ meters per second: 1"));

        View overlay = v(R.id.options_fx_container), mixer = v(R.id.activity_mixer_container);
        assertEquals(GONE, overlay.getVisibility());
        // Nothing over the mixer takes a touch while the overlay is GONE.
        assertFalse(touch(mixer, ACTION_DOWN, 1, 1));
        click(R.id.solo_fx_options_card);
        assertEquals(VISIBLE, overlay.getVisibility());
        assertTrue(touch(mixer, ACTION_DOWN, 1, 1)); // the overlay takes the touches
        click(R.id.options_fx_btn_close);
        // Gives the closing overlay time to finish before it reads as GONE.
        idle(1600);
        assertEquals(GONE, overlay.getVisibility());

        // Losing the link brings the same overlay up by itself.
        orchestrator.disconnect();
        waitFor(() -> overlay.getVisibility() == VISIBLE);
        idle(500);
        assertEquals(0.85f, overlay.getAlpha(), 0.001f);
        // Closing it while disconnected starts a reconnect and leaves the overlay visible.
        click(R.id.options_fx_btn_close);
        assertTrue(orchestrator.isConnecting());
        assertEquals(VISIBLE, overlay.getVisibility());
    }

    @Test
    public void splashMasterDetailAndOptionsDoWhatTheySay() {
        start(false);
        View splash = v(R.id.solo_splash_fx);
        assertEquals(VISIBLE, splash.getVisibility());
        // The splash goes after 1.6 s of looper time.
        idle(1600);
        assertEquals(GONE, splash.getVisibility());
        solo.pause().resume(); // back within 10 s: no splash
        assertEquals(GONE, splash.getVisibility());

        dragFader(v(R.id.sliderSendChannel2), 100);
        // Clearing the faders sets the channel, main and effect faders all to 50.
        click(R.id.options_clear_faders);
        for (int id : new int[] {R.id.sliderSendChannel2, R.id.sliderMainVolume, R.id.sliderSendMon5c6}) {
            assertEquals(50, ((SeekBar) v(id)).getProgress());
        }
        click(R.id.solo_options_tab_block_fx);
        assertEquals(5, ((ViewPager) v(R.id.channel_detail_pager)).getCurrentItem());
        click(R.id.solo_options_tab_mode_page);
        assertEquals(VISIBLE, vis(R.id.mixer_strip_input));
        assertEquals(INVISIBLE, vis(R.id.mixer_strip_geq));
        View panel = v(R.id.layout_channel_details_controls);
        // The master detail panel rests at the panel_close_x dimension until it is toggled.
        float home = a.getResources().getDimension(R.dimen.panel_close_x);
        assertEquals(home, panel.getX(), 0.5f);
        click(R.id.detail_toggle_master);
        idle(500);
        // Toggled open, it slides to the x of the first channel strip, and the toggle's drawable
        // changes.
        assertEquals(v(R.id.stripChannel1).getX(), panel.getX(), 0.5f);
        assertEquals(0x7f020094, res(R.id.detail_toggle_master));
        click(R.id.solo_options_tab_faders); // slides the master detail away as well
        idle(500);
        assertEquals(home, panel.getX(), 0.5f);
        assertEquals(0x7f020056, res(R.id.detail_toggle_master));
        // This button's click throws, and the exception reaches the caller of performClick.
        assertThrows(RuntimeException.class, () -> click(R.id.btnRuntimeCrashTest));
    }

    @Test
    public void demoModeHasNoSplashNorFirmwareButtonAndUnlitMeters() {
        start(true);
        // Each meter group counts its lit segments from the bottom; zero means all eight are
        // unlit.
        for (int id : new int[] {R.id.meterSegment1, R.id.meterSegment6, R.id.meterSegment8}) {
            assertEquals(0, MixerHost.lit(v(id))); // no level comes in demo mode: unlit
        }
        assertEquals(GONE, vis(R.id.solo_splash_fx));
        assertEquals(INVISIBLE, vis(R.id.buttonSoloFirmwareVersionInfo));
    }
}
