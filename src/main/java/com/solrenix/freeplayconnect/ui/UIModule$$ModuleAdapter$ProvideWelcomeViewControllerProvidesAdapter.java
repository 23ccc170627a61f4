/*
 * Supplies WelcomeViewController instances to the object graph. Each get() call runs the module's
 * provideWelcomeViewController method on the module instance passed to the constructor.
 */
package com.solrenix.freeplayconnect.ui;

import javax.inject.Provider;

import dagger.internal.ProvidesBinding;

/**
 * A {@code Binding<WelcomeViewController>} implementation which satisfies a Dagger
 * dependency by invoking an {@code @Provides}-annotated module method.
 */
public final class UIModule$$ModuleAdapter$ProvideWelcomeViewControllerProvidesAdapter extends ProvidesBinding<WelcomeViewController> implements Provider<WelcomeViewController> {
  private final UIModule module;

  public UIModule$$ModuleAdapter$ProvideWelcomeViewControllerProvidesAdapter(UIModule module) {
    super("com.solrenix.freeplayconnect.ui.WelcomeViewController", true, "com.solrenix.freeplayconnect.ui.UIModule", "provideWelcomeViewController");
    this.module = module;
    setLibrary(false);
  }

  /**
   * The module method is called afresh here, so whether one instance is shared depends on the
   * binding's own settings.
   */
  @Override public WelcomeViewController get() {
    return module.provideWelcomeViewController();
  }
}
