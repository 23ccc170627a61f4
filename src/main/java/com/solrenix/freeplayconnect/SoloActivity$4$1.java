package com.solrenix.freeplayconnect;

import android.content.DialogInterface;

/**
 * The firmware dialog's Ok button closes it.
 */
class SoloActivity$4$1 implements DialogInterface.OnClickListener {
    final SoloActivity$4 owner;

    SoloActivity$4$1(SoloActivity$4 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
