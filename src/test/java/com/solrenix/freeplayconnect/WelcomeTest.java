/*
 * Robolectric tests that drive WelcomeActivity through its screen and its Bluetooth broadcasts.
 * Tapping a model picture slides a detail panel in, and the back button or back key slides it out
 * again. A back press on the model panel finishes the activity. Connect is tried in several cases:
 * a held connect, no paired device of the needed name, Bluetooth off, and no Bluetooth at all.
 * Demo opens a mixer without a link, and bond or link broadcasts post a notification that a lost
 * link removes. Each test sets up MixerHost or the shadows before the activity starts, and tests
 * that end with an open link close it.
 */
package com.solrenix.freeplayconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator.FreePlayModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    /**
     * Set by start(), or directly from host.connect(...) in the test that begins already linked.
     */
    private WelcomeActivity welcome;

    /**
     * setup() runs the activity through create, start, resume and visible, so the host and shadow
     * settings have to be in place before this call.
     */
    private void start() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private View view(int id) {
        return welcome.findViewById(id);
    }

    private String text(int id) {
        // Casts to TextView, so an id of some other widget fails here with a ClassCastException.
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view and lets the slides (500 ms) finish. */
    private void tap(int id) {
        view(id).performClick();
        // performClick runs the listener at once, but the slide animates on the main looper; 600
        // ms covers the 500 ms slide with room to spare.
        MixerHost.idle(600);
    }

    private String nextStarted() {
        // The shadow hands out each started intent once, so a second call sees the next one, or
        // null and then a NullPointerException here.
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    private void broadcast(String action, BluetoothDevice device, int state, int previous) {
        // The bond extras go on every intent; the ACL_CONNECTED calls pass 0 for both.
        welcome.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        // Lets the registered receiver run on the main looper before the caller checks the result.
        MixerHost.idle(10);
    }

    private void assertModelPanelShown(float width) {
        // At rest the detail panel is parked one full screen width to the right and the back
        // button is fully transparent; positions are allowed half a pixel of error.
        assertEquals(width, view(R.id.detail_panel).getX(), 0.5f);
        assertEquals(0f, view(R.id.model_panel).getX(), 0.5f);
        assertEquals(0f, view(R.id.back_button).getAlpha(), 0.01f);
        assertEquals(View.VISIBLE, view(R.id.welcome_view).getVisibility());
    }

    private void assertDetailShows(int picture, float width) {
        assertEquals(View.VISIBLE, view(R.id.detail_panel).getVisibility());
        assertEquals(0f, view(R.id.detail_panel).getX(), 0.5f);
        // The model panel moves left by the same width the detail panel came in by, so the two
        // slide as one strip.
        assertEquals(-width, view(R.id.model_panel).getX(), 0.5f);
        // Reads the resource the shown picture was made from, which tells which model's detail is
        // open.
        assertEquals(picture, shadowOf(((ImageView) view(R.id.devicePic)).getDrawable()).getCreatedFromResId());
        assertEquals("Connect", text(R.id.buttonConnect));
    }

    @Test
    public void modelTapSlidesTheDetailInAndBackSlidesItOut() throws Exception {
        new MixerHost();
        start();
        // Panels move by the whole display width, so this is the offset both assert helpers
        // expect.
        float width = welcome.getResources().getDisplayMetrics().widthPixels;
        assertEquals(View.VISIBLE, view(R.id.model_panel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.welcome_status).getVisibility());
        assertModelPanelShown(width);

        tap(R.id.imageBoom);
        assertDetailShows(R.drawable.device_boom, width);
        tap(R.id.back_button);
        assertModelPanelShown(width);

        tap(R.id.imageSolo);
        assertDetailShows(R.drawable.device_solo, width);
        // A full press, down then up. With the detail open it only slides back, which is why the
        // activity is still not finishing below.
        welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MixerHost.idle(600);
        assertModelPanelShown(width);
        assertFalse(welcome.isFinishing());

        // Once the model panel is showing, a back press finishes the activity.
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void connectOpensTheLinkAndMixOpensTheMixer() throws Exception {
        MixerHost host = new MixerHost();
        // Holds connect() on the socket so the in-between Connecting state can be seen and
        // checked.
        shadowOf(host.socket).blockConnect();
        start();
        tap(R.id.imageSolo);
        view(R.id.buttonConnect).performClick();
        MixerHost.waitFor(() -> "Connecting...".equals(text(R.id.welcome_status)));
        // The button stays disabled while an attempt runs, which stops a second connect from
        // starting.
        assertFalse(view(R.id.buttonConnect).isEnabled());

        shadowOf(host.socket).unblockConnect();
        MixerHost.waitFor(welcome.orchestrator::isConnected);
        assertTrue(host.socket.isConnected());
        // A Solo connects to the device named Reach.
        assertTrue(text(R.id.welcome_status).startsWith("Connected to Reach"));
        assertEquals("Mix!", text(R.id.buttonConnect));
        assertTrue(view(R.id.buttonConnect).isEnabled());

        // With the link up, the same button reads Mix! and opens the Solo mixer screen.
        view(R.id.buttonConnect).performClick();
        assertEquals(SoloActivity.class.getName(), nextStarted());
        tap(R.id.back_button);
        // The label follows the chosen model: Boom shows Connect even while the Solo link is still
        // up.
        tap(R.id.imageBoom);
        assertEquals("Connect", text(R.id.buttonConnect));
        welcome.orchestrator.disconnect();
    }

    @Test
    public void connectWithoutAPairedDeviceOfThatNameOffersTheSettings() throws Exception {
        MixerHost host = new MixerHost();
        // Only FreePlay is paired, so the Reach that a Solo needs is missing and a dialog is
        // offered in its place.
        shadowOf(host.adapter).setBondedDevices(Collections.singleton(host.freePlay));
        start();
        tap(R.id.imageSolo);

        view(R.id.buttonConnect).performClick();
        MixerHost.idle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Negative dismisses the dialog without starting anything.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MixerHost.idle(10);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(welcome).getNextStartedActivityForResult());

        view(R.id.buttonConnect).performClick();
        MixerHost.idle(500);
        // Positive opens the system Bluetooth settings for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MixerHost.idle(10);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(welcome).getNextStartedActivityForResult().intent.getAction());
        // After the wait the attempt has ended without a link, and Connect can be pressed again.
        MixerHost.idle(2000);
        assertFalse(welcome.orchestrator.isConnected());
        assertTrue(view(R.id.buttonConnect).isEnabled()); // the attempt is over: Connect again
        welcome.orchestrator.disconnect();
    }

    @Test
    public void connectWithBluetoothOffAsksToEnableItAndConnectsWhenGranted() throws Exception {
        MixerHost host = new MixerHost();
        // With the adapter off, Connect asks to enable it, with request code 1, before trying
        // anything else.
        shadowOf(host.adapter).setEnabled(false);
        start();
        tap(R.id.imageSolo);
        view(R.id.buttonConnect).performClick();
        ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        // The adapter has to be on before RESULT_OK is delivered, or the connect that follows
        // would find it off.
        shadowOf(host.adapter).setEnabled(true);
        shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_OK, null);
        MixerHost.waitFor(welcome.orchestrator::isConnected);
        welcome.orchestrator.disconnect();
    }

    @Test
    public void connectWithoutBluetoothSaysItIsNotAvailable() {
        // No MixerHost here: without adapter support the tap should give only a toast and never an
        // enable request.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        tap(R.id.imageBoom);
        view(R.id.buttonConnect).performClick();
        MixerHost.idle(1000);
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivityForResult());
    }

    @Test
    public void demoOpensTheModelsMixerWithoutADevice() throws Exception {
        new MixerHost();
        start();
        tap(R.id.imageBoom);
        // Demo turns on demo mode and opens the Boom mixer. After 1.5 s no connect has started.
        view(R.id.buttonDemo).performClick();
        assertTrue(welcome.mixerController.isDemoMode());
        assertEquals(BoomActivity.class.getName(), nextStarted());
        MixerHost.idle(1500);
        assertFalse(welcome.orchestrator.isConnecting() || welcome.orchestrator.isConnected());
    }

    @Test
    public void aMixerThatBondsOrConnectsPostsTheNotification() throws Exception {
        MixerHost host = new MixerHost();
        // A device whose name is neither mixer's: its link must post nothing.
        BluetoothDevice speaker = host.adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(speaker).setName("Speaker");
        start();
        NotificationManager manager = welcome.getSystemService(NotificationManager.class);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, speaker, 0, 0);
        // Only a change from BONDING to BONDED posts. BONDED straight from NONE, and BONDING,
        // leave the manager empty.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, host.reach, BluetoothDevice.BOND_BONDED,
                BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, host.reach, BluetoothDevice.BOND_BONDING,
                BluetoothDevice.BOND_NONE);
        assertEquals(0, shadowOf(manager).size());

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, host.reach, BluetoothDevice.BOND_BONDED,
                BluetoothDevice.BOND_BONDING);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("FreePlay Connected", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's tap target brings back the welcome screen.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cleared first, so the count below shows that a link to FreePlay also posts.
        manager.cancelAll();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, host.freePlay, 0, 0);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void losingTheLinkRemovesTheNotification() throws Exception {
        MixerHost host = new MixerHost();
        // Begins with the activity already linked to the Solo's device.
        welcome = host.connect(FreePlayModel.Solo).get();
        NotificationManager manager = welcome.getSystemService(NotificationManager.class);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, host.reach, 0, 0);
        assertEquals(1, shadowOf(manager).size());

        // Closing the stream the app reads from acts as the device dropping the link. The
        // notification goes and the button returns to Connect.
        shadowOf(host.socket).getInputStreamFeeder().close();
        MixerHost.waitFor(() -> !welcome.orchestrator.isConnected());
        assertEquals(0, shadowOf(manager).size());
        assertEquals("Connect", text(R.id.buttonConnect));
        welcome.orchestrator.disconnect();
    }
}
