/*
 * Tells the injection framework what UIModule offers. The key array lists the types whose members
 * may be injected from a graph built on this module. getBindings then registers one provider
 * binding each for WelcomeViewController and MixerViewController, and each binding calls back into
 * the same module instance.
 */
package com.solrenix.freeplayconnect.ui;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;

/**
 * A module adapter that registers the {@code @Provides} bindings of
 * {@code UIModule}.
 */
public final class UIModule$$ModuleAdapter extends ModuleAdapter<UIModule> {
  /**
   * Six entry points: three activities, two pager adapters and the channel strip view.
   */
  private static final String[] memberKeys = { "members/com.solrenix.freeplayconnect.WelcomeActivity", "members/com.solrenix.freeplayconnect.BoomActivity", "members/com.solrenix.freeplayconnect.SoloActivity", "members/com.solrenix.freeplayconnect.ui.BoomDetailPagerAdapter", "members/com.solrenix.freeplayconnect.ui.SoloDetailPagerAdapter", "members/com.solrenix.freeplayconnect.ui.ChannelStripView", };
  private static final Class[] includes = {  };
  private static final Class[] submodules = {  };

  public UIModule$$ModuleAdapter() {
    super(UIModule.class, memberKeys, includes, false, submodules, true, false);
  }

  /**
   * Bindings are keyed by fully qualified class name, so a request for either controller must use
   * exactly this string. Both adapters share the module object passed in.
   */
  @Override public void getBindings(BindingsGroup bindings, UIModule module) {
    bindings.contributeProvidesBinding("com.solrenix.freeplayconnect.ui.WelcomeViewController", new UIModule$$ModuleAdapter$ProvideWelcomeViewControllerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.solrenix.freeplayconnect.ui.MixerViewController", new UIModule$$ModuleAdapter$ProvideMixerViewControllerProvidesAdapter(module));
  }
}
