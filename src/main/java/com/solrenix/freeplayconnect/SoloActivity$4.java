package com.solrenix.freeplayconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

class SoloActivity$4 implements View.OnClickListener {
    final SoloActivity activity;
    final Context context;

    SoloActivity$4(SoloActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The dialog is shown only when firmware info exists; otherwise the click does nothing.
        // getFirmwareInfo is called twice, so the message comes from the second call.
        if (activity.mixerController.getFirmwareInfo() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(activity.mixerController.getFirmwareInfo());
            dialogBuilder.setPositiveButton("Ok", new SoloActivity$4$1(this));
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }
}
