package com.solrenix.freeplayconnect.ui;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;
import com.solrenix.freeplayconnect.state.MixerState;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

/**
 * A class for Dagger to be able to inject the dependencies of
 * com.solrenix.freeplayconnect.ui.MixerViewController.
 */
public final class MixerViewController$$InjectAdapter extends Binding<MixerViewController> implements MembersInjector<MixerViewController> {
    private Binding<BluetoothOrchestrator> bluetoothOrchestrator;
    private Binding<MixerState> mixerState;

    /**
     * Creates a binding to {@link MixerViewController}'s injected members.
     */
    public MixerViewController$$InjectAdapter() {
        // Registers a members-only binding for MixerViewController.
        super(null, "members/com.solrenix.freeplayconnect.ui.MixerViewController", false, MixerViewController.class);
    }

    /**
     * Requests the bindings of this class's dependencies from the linker.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Both dependencies are resolved by type key through the linker before injectMembers is
        // called.
        bluetoothOrchestrator = (Binding<BluetoothOrchestrator>)linker.requestBinding("com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator", MixerViewController.class, getClass().getClassLoader());
        mixerState = (Binding<MixerState>)linker.requestBinding("com.solrenix.freeplayconnect.state.MixerState", MixerViewController.class, getClass().getClassLoader());
    }

    /**
     * Injects the required dependencies into the {@link MixerViewController}'s injected members.
     */
    @Override
    public void injectMembers(MixerViewController object) {
        // Fills the package-private @Inject fields, which the controller constructor reads right
        // after inject.
        object.bluetoothOrchestrator = bluetoothOrchestrator.get();
        object.mixerState = mixerState.get();
    }
}
