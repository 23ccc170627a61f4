package com.solrenix.freeplayconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the phone around the app (Robolectric is the host): the manifest's Bluetooth
 * permissions granted, Bluetooth on, a "Reach" and a "FreePlay" device paired, an A2DP proxy with
 * no device on it, and the one RFCOMM socket Robolectric hands out for both devices, whose far end
 * is the mixer's.
 */
public class PhoneHost {
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice reach = adapter.getRemoteDevice("00:11:22:33:44:55");
    public final BluetoothDevice freePlay = adapter.getRemoteDevice("00:11:22:33:44:66");
    public final BluetoothSocket socket;

    public PhoneHost() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(adapter).setEnabled(true);
        shadowOf(reach).setName("Reach");
        shadowOf(freePlay).setName("FreePlay");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(reach, freePlay)));
        // The answers are fixed: no device ever shows as connected, unlike a real A2DP proxy,
        // which reports the devices actually linked.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, new BluetoothProfile() {
            public List<BluetoothDevice> getConnectedDevices() {
                return new ArrayList<BluetoothDevice>();
            }

            public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
                return new ArrayList<BluetoothDevice>();
            }

            public int getConnectionState(BluetoothDevice device) {
                return STATE_DISCONNECTED;
            }

            public BluetoothAdapter getAdapter() {
                return adapter;
            }

            public void onServiceConnected(IBinder service) {
            }

            public void onServiceDisconnected() {
            }
        });
        socket = reach.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }
}
