package com.solrenix.freeplayconnect.ui;

import javax.inject.Provider;

import dagger.internal.ProvidesBinding;

/**
 * A {@code Binding<MixerViewController>} implementation which satisfies a Dagger
 * dependency by invoking an {@code @Provides}-annotated module method.
 */
public final class UIModule$$ModuleAdapter$ProvideMixerViewControllerProvidesAdapter extends ProvidesBinding<MixerViewController> implements Provider<MixerViewController> {
  private final UIModule module;

  public UIModule$$ModuleAdapter$ProvideMixerViewControllerProvidesAdapter(UIModule module) {
    // The key names the bound type, the true flag marks the binding singleton, and the last two
    // strings name the module method used in error messages.
    super("com.solrenix.freeplayconnect.ui.MixerViewController", true, "com.solrenix.freeplayconnect.ui.UIModule", "provideMixerViewController");
    this.module = module;
    // Marks this binding as used by the app, so Dagger's unused-library checks do not skip it.
    setLibrary(false);
  }

  @Override public MixerViewController get() {
    // Each call delegates to the module; singleton caching is applied by the framework, not here.
    return module.provideMixerViewController();
  }
}
