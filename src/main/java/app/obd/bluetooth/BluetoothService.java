/*
 * Owns the Bluetooth connection life cycle: which accept, connect and connected threads exist, and
 * the numeric state reported to the handler. Every method that swaps threads is synchronized on
 * the service. The worker threads lock the same object when they clear connectThread or hand over
 * an accepted socket, so these fields change only under this lock. connect() starts an outgoing
 * attempt, start() listens for incoming links, connected() replaces every other thread with one
 * ConnectedThread, and stop() tears all of it down.
 */
package app.obd.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

/**
 * States seen here are 0 idle, 1 listening, 2 connected, 3 connecting and 4 stopping. Every
 * change is posted to the handler as message 1, with the state in arg1.
 */
public final class BluetoothService {
    /**
     * Shared by the outgoing sockets and the listening service record.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The default adapter, read once at construction; the accept thread opens its server socket
     * through it.
     */
    public final BluetoothAdapter adapter;
    public SocketThread acceptThread = null;
    public BluetoothConnectThread connectThread = null;
    public ConnectedThread connectedThread = null;
    /**
     * Written only through setState(), so every change is also posted. SocketThread reads it
     * directly in its accept loop.
     */
    public int state = 0;
    public final Handler handler;

    public BluetoothService(ConnectionHandler connectionHandler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = connectionHandler;
    }

    /**
     * A pending connect is cancelled only in state 3, and any connected thread is always closed
     * before the new attempt starts.
     */
    public final synchronized void connect(BluetoothDevice bluetoothDevice) {
        // cancel any running attempt before starting a new connection
        if (this.state == 3) {
            BluetoothConnectThread bluetoothConnectThread = this.connectThread;
            if (bluetoothConnectThread != null) {
                try {
                    BluetoothSocket pendingSocket = bluetoothConnectThread.socket;
                    if (pendingSocket != null) {
                        pendingSocket.close();
                    }
                } catch (IOException ignored) {
                }
                this.connectThread = null;
            }
        }
        ConnectedThread connectedThread = this.connectedThread;
        if (connectedThread != null) {
            connectedThread.close();
            this.connectedThread = null;
        }
        setState(3);
        // A new thread is built on each call, because a Thread object can be started only once.
        this.connectThread = new BluetoothConnectThread(this, bluetoothDevice);
        this.connectThread.start();
    }

    /**
     * Called by the connect thread after it clears connectThread, or by the accept thread while it
     * holds this lock. Each other thread is closed before the new one starts, so a single link
     * stays open. Cancelling acceptThread closes its server socket, which makes its accept() fail
     * and ends that thread.
     */
    public final synchronized void connected(BluetoothSocket bluetoothSocket) {
        BluetoothConnectThread bluetoothConnectThread = this.connectThread;
        if (bluetoothConnectThread != null) {
            try {
                BluetoothSocket pendingSocket = bluetoothConnectThread.socket;
                if (pendingSocket != null) {
                    pendingSocket.close();
                }
            } catch (IOException ignored) {
            }
            this.connectThread = null;
        }
        ConnectedThread connectedThread = this.connectedThread;
        if (connectedThread != null) {
            connectedThread.close();
            this.connectedThread = null;
        }
        SocketThread socketThread = this.acceptThread;
        if (socketThread != null) {
            socketThread.cancel();
            this.acceptThread = null;
        }
        ConnectedThread newConnectedThread = new ConnectedThread(this, bluetoothSocket);
        this.connectedThread = newConnectedThread;
        newConnectedThread.start();
        setState(2);
    }

    public final synchronized int getState() {
        return this.state;
    }

    /** Stores the new state and reports it to the handler as message 1. */
    public final synchronized void setState(int i) {
        this.state = i;
        this.handler.obtainMessage(1, i, -1).sendToTarget();
    }

    /**
     * Closes any pending or connected link, then listens. An existing accept thread is kept
     * instead of being replaced.
     */
    public final synchronized void start() {
        BluetoothConnectThread bluetoothConnectThread = this.connectThread;
        if (bluetoothConnectThread != null) {
            try {
                BluetoothSocket pendingSocket = bluetoothConnectThread.socket;
                if (pendingSocket != null) {
                    pendingSocket.close();
                }
            } catch (IOException ignored) {
            }
            this.connectThread = null;
        }
        ConnectedThread connectedThread = this.connectedThread;
        if (connectedThread != null) {
            connectedThread.close();
            this.connectedThread = null;
        }
        setState(1);
        if (this.acceptThread == null) {
            SocketThread socketThread = new SocketThread(this);
            this.acceptThread = socketThread;
            socketThread.start();
        }
    }

    /**
     * State 4 is set first so the accept loop sees it and returns. The interrupt makes later
     * ConnectedThread.write calls return at once, and closing the streams ends the blocked read.
     * The handler therefore sees 4 and then 0.
     */
    public final synchronized void stop() {
        setState(4);
        BluetoothConnectThread bluetoothConnectThread = this.connectThread;
        if (bluetoothConnectThread != null) {
            try {
                BluetoothSocket pendingSocket = bluetoothConnectThread.socket;
                if (pendingSocket != null) {
                    pendingSocket.close();
                }
            } catch (IOException ignored) {
            }
            this.connectThread = null;
        }
        ConnectedThread connectedThread = this.connectedThread;
        if (connectedThread != null) {
            connectedThread.interrupt();
            this.connectedThread.close();
            this.connectedThread = null;
        }
        SocketThread socketThread = this.acceptThread;
        if (socketThread != null) {
            socketThread.cancel();
            this.acceptThread = null;
        }
        setState(0);
    }

    public final void write(byte[] data) {
        ConnectedThread connectedThread;
        // The state and thread are read under the lock, but the write runs outside it, so a slow
        // write does not block stop() or connected().
        synchronized (this) {
            // Writes made before a link is up, or after stop(), are dropped with no message to the
            // handler.
            if (this.state != 2) {
                return;
            }
            connectedThread = this.connectedThread;
            if (connectedThread == null) {
                return;
            }
        }
        connectedThread.write(data);
    }
}
