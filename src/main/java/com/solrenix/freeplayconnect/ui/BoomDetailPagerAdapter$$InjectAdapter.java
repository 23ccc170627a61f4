/*
 * Dagger binding that fills the mixerViewController field of a BoomDetailPagerAdapter. attach asks
 * the Linker for the MixerViewController binding, and it must run before injectMembers, which
 * takes the instance from that binding and assigns it to the field.
 */
package com.solrenix.freeplayconnect.ui;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

public final class BoomDetailPagerAdapter$$InjectAdapter extends Binding<BoomDetailPagerAdapter> implements MembersInjector<BoomDetailPagerAdapter> {
     private Binding<MixerViewController> mixerViewControllerLink;

    public BoomDetailPagerAdapter$$InjectAdapter() {
        super(null, "members/com.solrenix.freeplayconnect.ui.BoomDetailPagerAdapter", false, BoomDetailPagerAdapter.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
         this.mixerViewControllerLink = (Binding<MixerViewController>) linker.requestBinding("com.solrenix.freeplayconnect.ui.MixerViewController", BoomDetailPagerAdapter.class, getClass().getClassLoader());
     }

    @Override
    public void injectMembers(BoomDetailPagerAdapter object) {
        object.mixerViewController = this.mixerViewControllerLink.get();
    }
 }
