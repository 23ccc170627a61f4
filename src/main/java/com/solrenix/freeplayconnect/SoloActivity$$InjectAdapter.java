package com.solrenix.freeplayconnect;

import a.a.b;

import com.solrenix.freeplayconnect.ui.MixerViewController;

import dagger.a.d;
import dagger.a.o;
import dagger.a_2;

/**
 * Dagger binding for SoloActivity: supplies the controller field, then hands the instance to the
 * MicrofaderActivity members binding.
 */
public final class SoloActivity$$InjectAdapter extends d
        implements b, a_2 {
    private d mixerViewBinding;
    private d microfaderBinding;

    public SoloActivity$$InjectAdapter() {
        // The final false marks the binding as not a singleton, so each createInstance call builds
        // a new activity.
        super("com.solrenix.freeplayconnect.SoloActivity", "members/com.solrenix.freeplayconnect.SoloActivity", false, SoloActivity.class);
    }

    public SoloActivity createInstance() {
        SoloActivity injected = new SoloActivity();
        injectMembers(injected);
        return injected;
    }

    public void injectMembers(SoloActivity object) {
        // The bindings are only set in a(linker), so that has to run before any injection.
        object.mixerController = (MixerViewController) this.mixerViewBinding.b();
        this.microfaderBinding.a(object);
    }

    @Override
    public void a(o linker) {
        mixerViewBinding = linker.a("com.solrenix.freeplayconnect.ui.MixerViewController", SoloActivity.class, getClass().getClassLoader());
        // The superclass members are injected after the controller field is set.
        microfaderBinding = linker.a("members/com.solrenix.freeplayconnect.MicrofaderActivity", SoloActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void a(Object object) {
        injectMembers((SoloActivity) object);
    }

    @Override
    public Object b() {
        return createInstance();
    }
}
