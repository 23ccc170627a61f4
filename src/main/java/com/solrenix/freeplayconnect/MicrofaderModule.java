package com.solrenix.freeplayconnect;

import android.content.Context;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;
import com.solrenix.freeplayconnect.state.MixerState;
import com.solrenix.freeplayconnect.ui.MixerViewController;
import com.solrenix.freeplayconnect.ui.WelcomeViewController;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the Bluetooth orchestrator and the mixer state, one of each for the whole app, to the
 * controllers that inject themselves.
 */
@Module(injects = { MixerViewController.class, WelcomeViewController.class })
public class MicrofaderModule {
    // The application context, held by the singletons for the app's whole life.
    private final Context application;

    public MicrofaderModule(Context application) {
        this.application = application;
    }

    // One orchestrator shared by every screen and controller.
    @Provides @Singleton
    BluetoothOrchestrator provideBluetoothOrchestrator() {
        return new BluetoothOrchestrator();
    }

    /**
     * The state keeps its presets in the "freePlaySettings" file that SoloActivity reads too.
     */
    @Provides @Singleton
    MixerState provideMixerState() {
        // Preferences are attached before the state is handed out, so no injected state is without
        // its store.
        MixerState state = new MixerState();
        state.setPreferences(application.getSharedPreferences("freePlaySettings", Context.MODE_PRIVATE));
        return state;
    }
}
