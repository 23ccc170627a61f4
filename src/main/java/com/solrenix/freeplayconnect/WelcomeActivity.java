package com.solrenix.freeplayconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;
import com.solrenix.freeplayconnect.state.StateDictator;
import com.solrenix.freeplayconnect.ui.MixerViewController;
import com.solrenix.freeplayconnect.ui.WelcomeViewController;

import javax.inject.Inject;

/**
 * Launcher screen: pick a model, connect to it over Bluetooth and open its mixer, or open the
 * mixer in demo mode without a device. The logic lives in WelcomeViewController.
 */
public class WelcomeActivity extends MicrofaderActivity {
    /**
     * All three are injected in super.onCreate.
     */
    @Inject WelcomeViewController welcomeController;
    @Inject MixerViewController mixerController;
    @Inject BluetoothOrchestrator orchestrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // A new activity brings new views, so the panels of an earlier one are dropped first.
        welcomeController.clearViews();
        welcomeController.attachActivity(this);
        welcomeController.bindActivity(this);
        welcomeController.setSlideDistance(getResources().getDisplayMetrics().widthPixels);
        welcomeController.setWelcomeView(findViewById(R.id.welcome_view));
        welcomeController.setModelPanel(findViewById(R.id.model_panel));
        welcomeController.setDetailPanel(findViewById(R.id.detail_panel));
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        // Starts fully transparent.
        backButton.setAlpha(0f);
        welcomeController.setBackButton(backButton);

        findViewById(R.id.buttonConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo mode is cleared first, so an earlier demo choice does not carry into a real
                // connection.
                mixerController.setDemoMode(false);
                // When this is false, the connect is left to onActivityResult with request code 1.
                if (welcomeController.checkBluetoothEnabled()) {
                    welcomeController.onConnectRequested(false);
                }
            }
        });

        findViewById(R.id.buttonDemo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mixerController.setDemoMode(true);
                // Demo mode opens the mixer without any Bluetooth connection.
                welcomeController.openDeviceActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        StateDictator.trackScreen("Welcome");
        welcomeController.registerListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the shared orchestrator so it is not held after destroy.
        orchestrator.unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back first goes to the detail panel; only when that handles nothing does the activity
        // close.
        if (!welcomeController.toggleDetailPanel()) {
            super.onBackPressed();
        }
    }

    /**
     * Request code 1 is the Bluetooth enable request; once it is granted the connect follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled enable request does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            welcomeController.onConnectRequested(false);
        }
    }
}
