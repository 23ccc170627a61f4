/*
 * Starts the welcome screen and, in demo mode, each mixer screen under Robolectric, checking only
 * that they come up. The welcome screen must show its model panel and hide its detail panel. A
 * mixer that is not finishing after idling for 1000 must still have its channel pager.
 */
package com.solrenix.freeplayconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void welcomeStarts() throws Exception {
        // The MixerHost is built only for what its constructor does; its reference is dropped.
        new MixerHost();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.model_panel).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.detail_panel).getVisibility());
    }

    private void startsInDemo(BluetoothOrchestrator.FreePlayModel model, Class<? extends Activity> type) throws Exception {
        new MixerHost();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Model and demo mode are set through the welcome screen's orchestrator and controller
        // before the mixer activity is built.
        welcome.orchestrator.setModel(model);
        welcome.mixerController.setDemoMode(true);
        ActivityController<? extends Activity> mixer = Robolectric.buildActivity(type).setup();
        MixerHost.idle(1000);
        assertFalse(mixer.get().isFinishing());
        assertNotNull(mixer.get().findViewById(R.id.channel_detail_pager));
        // Runs the mixer through the rest of its lifecycle so it is torn down before the next
        // test.
        mixer.pause().stop().destroy();
    }

    @Test
    public void soloStartsInDemoMode() throws Exception {
        startsInDemo(BluetoothOrchestrator.FreePlayModel.Solo, SoloActivity.class);
    }

    @Test
    public void boomStartsInDemoMode() throws Exception {
        startsInDemo(BluetoothOrchestrator.FreePlayModel.Boom, BoomActivity.class);
    }
}
