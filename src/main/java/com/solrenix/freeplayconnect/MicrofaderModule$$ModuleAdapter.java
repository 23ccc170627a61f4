/*
 * Registers MicrofaderModule's two @Provides methods with Dagger 1's runtime. getBindings adds one
 * binding per provided type, keyed by its fully qualified name. Each binding's get calls straight
 * into the module instance, so the objects themselves are built in MicrofaderModule.
 */
package com.solrenix.freeplayconnect;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;
import com.solrenix.freeplayconnect.state.MixerState;

import javax.inject.Provider;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/**
 * A module adapter that registers the {@code @Provides} bindings of {@code MicrofaderModule},
 * written by hand in the form Dagger's processor gives.
 */
public final class MicrofaderModule$$ModuleAdapter extends ModuleAdapter<MicrofaderModule> {
  /**
   * One members/ key per class in the module's injects list; both lists must name the same
   * classes.
   */
  private static final String[] memberKeys = { "members/com.solrenix.freeplayconnect.ui.MixerViewController", "members/com.solrenix.freeplayconnect.ui.WelcomeViewController", };
  private static final Class[] includes = {  };
  private static final Class[] submodules = {  };

  public MicrofaderModule$$ModuleAdapter() {
    // Dagger 1's argument order: no static injections, overrides false, no included modules,
    // complete true, library false.
    super(MicrofaderModule.class, memberKeys, includes, false, submodules, true, false);
  }

  @Override public void getBindings(BindingsGroup bindings, MicrofaderModule module) {
    bindings.contributeProvidesBinding("com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator", new ProvideBluetoothOrchestratorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.solrenix.freeplayconnect.state.MixerState", new ProvideMixerStateProvidesAdapter(module));
  }

  public static final class ProvideBluetoothOrchestratorProvidesAdapter extends ProvidesBinding<BluetoothOrchestrator> implements Provider<BluetoothOrchestrator> {
    private final MicrofaderModule module;

    public ProvideBluetoothOrchestratorProvidesAdapter(MicrofaderModule module) {
      // The true marks the binding as a singleton, matching @Singleton, so Dagger keeps the first
      // result; the last two names say which module method it stands for.
      super("com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator", true, "com.solrenix.freeplayconnect.MicrofaderModule", "provideBluetoothOrchestrator");
      this.module = module;
      setLibrary(false);
    }

    @Override public BluetoothOrchestrator get() {
      return module.provideBluetoothOrchestrator();
    }
  }

  public static final class ProvideMixerStateProvidesAdapter extends ProvidesBinding<MixerState> implements Provider<MixerState> {
    private final MicrofaderModule module;

    public ProvideMixerStateProvidesAdapter(MicrofaderModule module) {
      super("com.solrenix.freeplayconnect.state.MixerState", true, "com.solrenix.freeplayconnect.MicrofaderModule", "provideMixerState");
      this.module = module;
      setLibrary(false);
    }

    @Override public MixerState get() {
      return module.provideMixerState();
    }
  }
}
