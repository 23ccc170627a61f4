/*
 * Runs the welcome screen. A model panel lets the user pick Boom or Solo, a detail panel slides in
 * with the device picture and connect button, and the back button slides it out again. The shared
 * BluetoothOrchestrator is injected in the constructor. The activity and views arrive through
 * setters, and showDetailPanel and toggleDetailPanel need them all set first. Once
 * registerListener has run, status messages update the status text and the connect button. A
 * connect request either schedules a delayed connect and pairing check or, when already connected,
 * opens the screen for the chosen model.
 */
package com.solrenix.freeplayconnect.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.solrenix.freeplayconnect.BoomActivity;
import com.solrenix.freeplayconnect.MicrofaderApplication;
import com.solrenix.freeplayconnect.R;
import com.solrenix.freeplayconnect.SoloActivity;
import com.solrenix.freeplayconnect.WelcomeActivity;
import com.solrenix.freeplayconnect.bluetooth.BanjoListener;
import com.solrenix.freeplayconnect.bluetooth.BanjoResponse;
import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator;
import com.solrenix.freeplayconnect.bluetooth.BluetoothOrchestrator.FreePlayModel;

public class WelcomeViewController implements BanjoListener {

  @Inject
  BluetoothOrchestrator orchestrator;
  /**
   * Null until attachActivity runs. Every findViewById, dialog, toast and intent below needs it.
   */
  WelcomeActivity       activity;

  private View modelPanel;
  private View detailPanel;
  private View welcomeView;
  private ImageView backButton;

  private float modelHomeX;
  private float detailHomeX;
  /**
   * Pixel offset for panels off screen. setDetailPanel reads it once, so setSlideDistance must be
   * called before that to move the detail panel's start position.
   */
  private int   slideDistance   = 3000;
  /**
   * Tells toggleDetailPanel whether there is anything to hide.
   */
  private boolean detailShown = false;

  /**
   * ctx must be the MicrofaderApplication, or the cast throws ClassCastException. After injection,
   * orchestrator is set before any other method runs.
   */
  public WelcomeViewController(Context ctx) {
    ((MicrofaderApplication) ctx).inject(this);
  }

  private void setConnectButtonEnabled(boolean enabled) {
    Button connectButton = ((Button) activity.findViewById(R.id.buttonConnect));
    connectButton.setEnabled(enabled);
  }

  final void showDetailPanel() {

    // If the model is neither Boom nor Solo, the previous picture stays.
    if (orchestrator.getModel() == BluetoothOrchestrator.FreePlayModel.Boom) {
      ((ImageView) detailPanel.findViewById(R.id.devicePic))
          .setImageResource(R.drawable.device_boom);
    }

    if (orchestrator.getModel() == FreePlayModel.Solo) {
      ((ImageView) detailPanel.findViewById(R.id.devicePic))
          .setImageResource(R.drawable.device_solo);

    }

    welcomeView.setVisibility(View.INVISIBLE);

    // Runs before the panel appears, so the label reflects the model just chosen.
    updateConnectButton();

    detailPanel.setVisibility(View.VISIBLE);

    // With detailHomeX 0 and slideDistance 3000, the panel moves from 3000 to 0 while the model
    // panel moves from 0 to -3000.
    ObjectAnimator.ofFloat(detailPanel, "x", detailPanel.getX(), detailHomeX)
        .setDuration(500).start();

    ObjectAnimator.ofFloat(detailPanel, "alpha", 0, 1).setDuration(400)
        .start();

    // Moves from the current x, not from modelHomeX. toggleDetailPanel later returns the panel to
    // modelHomeX.
    ObjectAnimator.ofFloat(modelPanel, "x", modelPanel.getX(),
        modelPanel.getX() - slideDistance).setDuration(500).start();

    ObjectAnimator.ofFloat(backButton, "alpha", 0, 1).setDuration(400).start();

    detailShown = true;
  }

  final void showPairingDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder
        .setMessage("You are not currently paired to a FreePlay device. Do you want to go to your Bluetooth settings to find devices and pair with them?");

    builder.setPositiveButton("Go to Settings",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // Request code 0 marks the return from Bluetooth settings.
            activity.startActivityForResult(intent, 0);
          }
        });

    builder.setNegativeButton("No thanks",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });

    AlertDialog alert = builder.create();

    alert.show();
  }

  private void updateConnectButton() {
    Button connectButton = ((Button) activity.findViewById(R.id.buttonConnect));

    // Shows "Mix!" only if the device is connected and the detected model equals the chosen one.
    // For example, a connected Boom with Solo chosen still shows "Connect".
    if (orchestrator.isConnected() && orchestrator.detectModel().equals(orchestrator.getModel())) {
      connectButton.setText("Mix!");
    } else {
      connectButton.setText("Connect");
    }
  }

  /**
   * Only these two panels are cleared. The setters ignore new views while a panel is held, so this
   * lets fresh views be accepted.
   */
  public void clearViews() {
    modelPanel = null;
    detailPanel = null;
  }

  public void setSlideDistance(int slideDistance) {
    this.slideDistance = slideDistance;
  }

  public void bindActivity(Activity activity) {
    orchestrator.register(activity);
  }

  public void setModelPanel(View modelPanel) {

    // Later calls are ignored until clearViews. modelHomeX is taken from the view's x at this
    // moment, so the layout must already have placed it.
    if (this.modelPanel == null) {
      this.modelPanel = modelPanel;
      modelHomeX = modelPanel.getX();
      modelPanel.setVisibility(View.VISIBLE);
      modelPanel.bringToFront();

      modelPanel.findViewById(R.id.imageBoom).setOnClickListener(
          new OnClickListener() {

            @Override
            public void onClick(View v) {
              orchestrator.setModel(FreePlayModel.Boom);
              showDetailPanel();
            }
          });

      modelPanel.findViewById(R.id.imageSolo).setOnClickListener(
          new OnClickListener() {

            @Override
            public void onClick(View v) {
              orchestrator.setModel(FreePlayModel.Solo);
              showDetailPanel();
            }
          });

    }
  }

  public void setBackButton(ImageView backButton) {

    this.backButton = backButton;

    backButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleDetailPanel();
      }
    });

  }

  public void attachActivity(WelcomeActivity activity) {
    this.activity = activity;

    orchestrator.createServiceHandler();
    // Without a Bluetooth adapter the orchestrator's adapter methods must not run.
    if (orchestrator.isSupported()) {
      orchestrator.connectProfile(this.activity);
    }
  }

  @Override
  public void onResponse(BanjoResponse response) {
    if (response.getType() == BanjoResponse.ResponseType.BanjoPacket) {

    }
  }

  @Override
  public void onStatusChanged(String msg) {
    setStatusText(msg);

    updateConnectButton();

    // The button is disabled only while a connection is in progress, so "Mix!" can be tapped once
    // connected.
    setConnectButtonEnabled(!orchestrator.isConnecting());
  }

  /**
   * When silent is true, the pairing dialog and the device screen are skipped. new Handler() binds
   * to the calling thread's Looper, so call this from a thread that has one, such as the UI
   * thread.
   */
  public void onConnectRequested(final boolean silent) {

    if (!orchestrator.isConnected()) {

      // Timeline: prepare now, refresh the paired list and connect at 250 ms, then check pairing
      // at 500 ms.
      orchestrator.prepareConnection();

      Handler handler = new Handler();

      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          orchestrator.refreshPairedDevices();
          orchestrator.connect();
        }

      }, 250);

      handler.postDelayed(new Runnable() {

        @Override
        public void run() {

          // This runs after the 250 ms refresh, so hasPairedDevice sees the updated list.
          if (!orchestrator.hasPairedDevice() && !silent) {
            showPairingDialog();
          }
        }

      }, 500);

    } else {
      // When already connected, the current state is requested before the device screen opens.
      orchestrator.requestState();

      if(!silent)
        openDeviceActivity();

    }

  }

  @Override
  public void onDataReceived(byte[] data, int length) {

  }

  public void setDetailPanel(View detailPanel) {

    if (this.detailPanel == null) {
      this.detailPanel = detailPanel;

      detailHomeX = detailPanel.getX();

      // Starts the panel off screen to the right and GONE. For example, home 40 with slideDistance
      // 3000 puts it at 3040.
      detailPanel.setX(detailHomeX + slideDistance);

      detailPanel.setVisibility(View.GONE);
    }
  }

  public void setStatusText(String statusText) {
    ((TextView) activity.findViewById(R.id.welcome_status))
        .setText(statusText);
  }

  /**
   * Returns true if the detail panel was shown and is now sliding out. Returns false, with no
   * change, if it was already hidden.
   */
  public boolean toggleDetailPanel() {
    boolean ret = true;

    if (detailShown) {
      ObjectAnimator.ofFloat(detailPanel, "x", detailPanel.getX(),
          detailHomeX + slideDistance).setDuration(500).start();

      ObjectAnimator.ofFloat(detailPanel, "alpha", 1, 0).setDuration(400)
          .start();

      ObjectAnimator.ofFloat(modelPanel, "x", modelPanel.getX(), modelHomeX)
          .setDuration(500).start();

      ObjectAnimator.ofFloat(backButton, "alpha", 1, 0).setDuration(400)
          .start();

      welcomeView.setVisibility(View.VISIBLE);

      detailShown = false;

    } else {
      ret = false;
    }

    return ret;

  }

  public void registerListener() {
    orchestrator.addListener(this);
  }

  public void setWelcomeView(View welcomeView) {
    this.welcomeView = welcomeView;
  }

  /**
   * Returns true only when Bluetooth is supported and on. If it is off, the enable request starts
   * with code 1 and false is returned, so the result comes back later through the activity.
   */
  public boolean checkBluetoothEnabled() {

    boolean ret = false;

    if (!orchestrator.isSupported()) {

      showBluetoothUnavailable();

    } else if (!orchestrator.isBluetoothEnabled()) {

      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      activity.startActivityForResult(intent, 1);

    } else {
      ret = true;
    }

    return ret;
  }

  public void showBluetoothUnavailable() {
    Toast
        .makeText(activity, "Bluetooth is not available", Toast.LENGTH_LONG)
        .show();
  }

  /**
   * If the model is neither Boom nor Solo, no screen opens.
   */
  public void openDeviceActivity() {
    if (orchestrator.getModel() == FreePlayModel.Boom) {
      openBoomActivity();
    }

    if (orchestrator.getModel() == FreePlayModel.Solo) {
      openSoloActivity();
    }
  }

  public void openBoomActivity() {
    Intent intent = new Intent(activity, BoomActivity.class);
    activity.startActivity(intent);
  }

  public void openSoloActivity() {
    Intent intent = new Intent(activity, SoloActivity.class);
    activity.startActivity(intent);
  }
}
