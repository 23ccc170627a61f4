/*
 * Runs the link on three threads: one waits for the device to connect, one opens a socket to it,
 * and one reads and writes the open socket. The state and the three thread fields are guarded by
 * the service's monitor; start, connect and stop cancel the earlier threads before new ones begin.
 * The threads report back through the synchronized connected, connectionFailed and connectionLost.
 * Each first checks that the caller is still the current thread, so a cancelled thread's result is
 * dropped rather than overturning a newer connection.
 */
package com.solrenix.freeplayconnect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM link to the mixer. It listens for the device, connects to it and carries its bytes,
 * each on its own thread, and reports to a Handler by message what: 1 the state (0 none, 1 listen,
 * 2 connecting, 3 connected) in arg1, 2 the bytes read in obj with their count in arg1,
 * 4 "device_name" on connect, 5 "toast" when a connection fails or is lost. After a failure or a
 * loss it listens again.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private final Handler handler;
    private int state = STATE_NONE;
    private BluetoothDevice device;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public BluetoothService(Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Each call posts message 1 with the new state in arg1, even when the state does not change.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /** Drops any connection and listens for the device to connect. */
    public synchronized void start() {
        cancelConnect();
        cancelConnected();
        // A running accept thread is kept, so calling start again opens no second server socket.
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * Connects to device, unless already connected or connecting to it. Secure uses only an
     * authenticated socket; otherwise an unauthenticated one is tried when that fails.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // A request for another device replaces the current attempt or link.
        if ((state == STATE_CONNECTING || state == STATE_CONNECTED) && device.equals(this.device)) {
            return;
        }
        // The accept thread keeps running, so the device can still connect to us while this
        // attempt is under way.
        cancelConnect();
        cancelConnected();
        this.device = device;
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(STATE_NONE);
    }

    /** Writes to the device; does nothing while not connected. */
    public void write(byte[] bytes) {
        ConnectedThread thread;
        // The thread is taken under the lock but written outside it, so a slow write holds up no
        // other method; if the link is cancelled in between, the write fails and is only logged.
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            thread = connectedThread;
        }
        thread.write(bytes);
    }

    /**
     * The calling thread holds the lock. ConnectThread clears its field before calling, else
     * cancelConnect would close the socket just opened; an AcceptThread caller is cancelled here,
     * which only closes its server socket since it returns right after.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        this.device = device;
        post(4, "device_name", device.getName());
        setState(STATE_CONNECTED);
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
    }

    /**
     * A thread cancelled by a newer connect also fails; the identity check drops its report, so
     * there is no toast and no restart.
     */
    private synchronized void connectionFailed(ConnectThread thread) {
        if (connectThread == thread) {
            connectThread = null;
            post(5, "toast", "Unable to connect device");
            start();
        }
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        if (connectedThread == thread) {
            connectedThread = null;
            post(5, "toast", "Device connection was lost");
            start();
        }
    }

    private void post(int what, String key, String value) {
        Message message = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void cancelConnect() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private void cancelAccept() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    /**
     * Ignores null and logs a failed close, so cancel paths never throw.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    /** Waits for the device to connect to us. */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;

        AcceptThread() {
            BluetoothServerSocket socket = null;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                if (adapter != null) {
                    // If there is no adapter or listening fails, serverSocket stays null and run
                    // returns at once.
                    socket = adapter.listenUsingInsecureRfcommWithServiceRecord("FreePlayConnect", SERIAL_PORT);
                }
            } catch (IOException e) {
                Log.w(TAG, "listen failed", e);
            }
            serverSocket = socket;
        }

        @Override
        public void run() {
            while (serverSocket != null) {
                BluetoothSocket socket;
                try {
                    // Blocks until a device connects; cancel closes the server socket, which makes
                    // accept throw and ends the thread.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    return;
                }
                synchronized (BluetoothService.this) {
                    // A socket is accepted only while this thread is current and the service is
                    // listening or connecting; otherwise the socket is closed and waiting goes on.
                    if (acceptThread == this && (state == STATE_LISTEN || state == STATE_CONNECTING)) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                    close(socket);
                }
            }
        }

        void cancel() {
            close(serverSocket);
            interrupt();
        }
    }

    /** Opens a socket to the device. */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private volatile BluetoothSocket socket;
        private volatile boolean cancelled;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            // The authenticated socket is tried first; the fallback runs only when secure is false
            // and the attempt was not cancelled.
            BluetoothSocket open = open(true);
            if (open == null && !secure && !cancelled) {
                open = open(false);
            }
            synchronized (BluetoothService.this) {
                if (open == null) {
                    connectionFailed(this);
                } else if (connectThread == this) {
                    connectThread = null;
                    connected(open, device);
                } else {
                    // Superseded by a newer attempt: the socket it opened is closed.
                    close(open);
                }
            }
        }

        private BluetoothSocket open(boolean authenticated) {
            try {
                // Kept in a volatile field so cancel on another thread can close it and end a
                // blocking connect.
                socket = authenticated ? device.createRfcommSocketToServiceRecord(SERIAL_PORT)
                        : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
                return socket;
            } catch (IOException e) {
                Log.w(TAG, "connect failed", e);
                close(socket);
                return null;
            }
        }

        void cancel() {
            cancelled = true;
            close(socket);
        }
    }

    /** Reads the open link and writes to it. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private volatile boolean cancelled;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int count;
                // read blocks until bytes arrive, returns -1 at end of stream, or throws once
                // cancel closes the socket; a chunk read after cancel is dropped by the flag
                // check. Each chunk is copied because buffer is reused for the next read.
                while ((count = in.read(buffer)) >= 0 && !cancelled) {
                    if (count > 0) {
                        handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "read failed", e);
            }
            close(socket);
            // Also runs after cancel, but every cancel path clears connectedThread first, so the
            // check in connectionLost drops it.
            connectionLost(this);
        }

        /**
         * Synchronized so two callers cannot interleave the bytes of their frames.
         */
        synchronized void write(byte[] bytes) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            cancelled = true;
            close(socket);
        }
    }
}
