/*
 * Dagger binding that fills the mixerViewController field of a ChannelStripView. attach resolves
 * the MixerViewController binding through the Linker and must run before injectMembers, which
 * reads the instance from that binding into the field.
 */
package com.solrenix.freeplayconnect.ui;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

public final class ChannelStripView$$InjectAdapter extends Binding<ChannelStripView> implements MembersInjector<ChannelStripView> {
     private Binding<MixerViewController> mixerViewControllerLink;

    public ChannelStripView$$InjectAdapter() {
        super(null, "members/com.solrenix.freeplayconnect.ui.ChannelStripView", false, ChannelStripView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
         this.mixerViewControllerLink = (Binding<MixerViewController>) linker.requestBinding("com.solrenix.freeplayconnect.ui.MixerViewController", ChannelStripView.class, getClass().getClassLoader());
     }

    @Override
    public void injectMembers(ChannelStripView object) {
        object.mixerViewController = this.mixerViewControllerLink.get();
    }
 }
