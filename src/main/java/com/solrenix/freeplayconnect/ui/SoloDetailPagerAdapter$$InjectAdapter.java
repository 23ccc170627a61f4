/*
 * Dagger binding that fills the mixerViewController field of a SoloDetailPagerAdapter. attach asks
 * the Linker for the MixerViewController binding, and it must run before injectMembers, which
 * takes the instance from that binding and assigns it to the field.
 */
package com.solrenix.freeplayconnect.ui;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

public final class SoloDetailPagerAdapter$$InjectAdapter extends Binding<SoloDetailPagerAdapter> implements MembersInjector<SoloDetailPagerAdapter> {
     private Binding<MixerViewController> mixerViewControllerLink;

    public SoloDetailPagerAdapter$$InjectAdapter() {
        super(null, "members/com.solrenix.freeplayconnect.ui.SoloDetailPagerAdapter", false, SoloDetailPagerAdapter.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
         this.mixerViewControllerLink = (Binding<MixerViewController>) linker.requestBinding("com.solrenix.freeplayconnect.ui.MixerViewController", SoloDetailPagerAdapter.class, getClass().getClassLoader());
     }

    @Override
    public void injectMembers(SoloDetailPagerAdapter object) {
        object.mixerViewController = this.mixerViewControllerLink.get();
    }
 }
