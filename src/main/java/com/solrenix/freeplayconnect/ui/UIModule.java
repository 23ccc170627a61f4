/*
 * Supplies Dagger with one WelcomeViewController and one MixerViewController, each built from the
 * context handed to the module and, being @Singleton, reused for every injection into the classes
 * the module lists.
 */
package com.solrenix.freeplayconnect.ui;

import android.content.Context;

import com.solrenix.freeplayconnect.BoomActivity;
import com.solrenix.freeplayconnect.SoloActivity;
import com.solrenix.freeplayconnect.WelcomeActivity;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the two screen controllers, one of each for the whole app.
 */
@Module(injects = { WelcomeActivity.class, BoomActivity.class, SoloActivity.class, BoomDetailPagerAdapter.class,
        SoloDetailPagerAdapter.class, ChannelStripView.class })
public class UIModule {
    private final Context application;

    // The context is kept for the provider methods; neither controller is built until Dagger first
    // asks for it.
    public UIModule(Context application) {
        this.application = application;
    }

    @Provides @Singleton
    WelcomeViewController provideWelcomeViewController() {
        return new WelcomeViewController(application);
    }

    @Provides @Singleton
    MixerViewController provideMixerViewController() {
        return new MixerViewController(application);
    }
}
