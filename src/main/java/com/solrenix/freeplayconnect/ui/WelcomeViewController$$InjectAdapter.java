/*
 * Fills WelcomeViewController's orchestrator field from the object graph. attach() must run first
 * and resolves the BluetoothOrchestrator binding through the Linker. injectMembers() then copies
 * that binding's value into the field.
 */
package com.solrenix.freeplayconnect.ui;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

/**
 * A {@code Binding<WelcomeViewController>} implementation which injects the
 * injectable members of WelcomeViewController.
 */
public final class WelcomeViewController$$InjectAdapter extends Binding<WelcomeViewController> implements MembersInjector<WelcomeViewController> {
  private Binding orchestratorBinding;

  public WelcomeViewController$$InjectAdapter() {
    super(null, "members/com.solrenix.freeplayconnect.ui.WelcomeViewController", false, WelcomeViewController.class);
  }

  @Override public void injectMembers(WelcomeViewController object) {
    // If attach() has not run, orchestratorBinding is still null and this line throws
    // NullPointerException.
    object.orchestrator = (BluetoothOrchestrator)orchestratorBinding.get();
  }

  @Override public void attach(Linker linker) {
    // The requesting class is passed so that resolution errors can name WelcomeViewController.
    orchestratorBinding = linker.requestBinding("com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator", WelcomeViewController.class, getClass().getClassLoader());
  }
}
