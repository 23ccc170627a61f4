package com.solrenix.freeplayconnect;

import javax.inject.Provider;

import com.solrenix.freeplayconnect.ui.MixerViewController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

/**
 * Dagger binding for SoloActivity: supplies the controller field, then hands the instance to the
 * MicrofaderActivity members binding.
 */
public final class SoloActivity$$InjectAdapter extends Binding<SoloActivity>
        implements Provider<SoloActivity>, MembersInjector<SoloActivity> {
    private Binding<MixerViewController> mixerViewBinding;
    private Binding<MicrofaderActivity> microfaderBinding;

    public SoloActivity$$InjectAdapter() {
        // The final false marks the binding as not a singleton, so each get call builds
        // a new activity.
        super("com.solrenix.freeplayconnect.SoloActivity", "members/com.solrenix.freeplayconnect.SoloActivity", false, SoloActivity.class);
    }

    @Override
    public SoloActivity get() {
        SoloActivity injected = new SoloActivity();
        injectMembers(injected);
        return injected;
    }

    @Override
    public void injectMembers(SoloActivity object) {
        // The bindings are only set in attach(linker), so that has to run before any injection.
        object.mixerController = this.mixerViewBinding.get();
        this.microfaderBinding.injectMembers(object);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mixerViewBinding = (Binding<MixerViewController>) linker.requestBinding("com.solrenix.freeplayconnect.ui.MixerViewController", SoloActivity.class, getClass().getClassLoader());
        // The superclass members are injected after the controller field is set.
        microfaderBinding = (Binding<MicrofaderActivity>) linker.requestBinding("members/com.solrenix.freeplayconnect.MicrofaderActivity", SoloActivity.class, getClass().getClassLoader(), false, true);
    }
}
