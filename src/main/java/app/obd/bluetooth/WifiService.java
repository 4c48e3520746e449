/*
 * Tracks the Wi-Fi TCP connection and posts each state change to the handler as message 1, like
 * BluetoothService. A SocketThread held in connectThread opens the socket, and connected() swaps
 * it for one ConnectedThread. stop() tears both down. Methods that change threads or state are
 * synchronized on the service.
 */
package app.obd.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.Socket;

public final class WifiService {
    public SocketThread connectThread = null;
    public ConnectedThread connectedThread = null;
    public int state = 0;
    public final Handler handler;

    public WifiService(ConnectionHandler connectionHandler) {
        this.handler = connectionHandler;
    }

    /**
     * Posts message 6 with connection_method WIFI; SocketThread calls it right after a successful
     * connect.
     */
    public static void sendWifiConnectedMessage(WifiService wifiService) {
        Handler handler = wifiService.handler;
        Message message = handler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("connection_method", "WIFI");
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * The connecting thread clears connectThread before calling this, so cancel() here does not
     * close the socket being handed over. Any old ConnectedThread is closed first so a single link
     * stays open.
     */
    public final synchronized void connected(Socket socket) {
        SocketThread socketThread = this.connectThread;
        if (socketThread != null) {
            socketThread.cancel();
            this.connectThread = null;
        }
        ConnectedThread connectedThread = this.connectedThread;
        if (connectedThread != null) {
            connectedThread.close();
            this.connectedThread = null;
        }
        ConnectedThread newConnectedThread = new ConnectedThread(this, socket);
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

    public final synchronized void stop() {
        // State 4 is posted first and state 0 last. The interrupt makes write() return early, and
        // close() ends the blocked read, which posts message 8.
        setState(4);
        SocketThread socketThread = this.connectThread;
        if (socketThread != null) {
            socketThread.cancel();
            this.connectThread = null;
        }
        ConnectedThread connectedThread = this.connectedThread;
        if (connectedThread != null) {
            connectedThread.interrupt();
            this.connectedThread.close();
            this.connectedThread = null;
        }
        setState(0);
    }

    public final void write(byte[] data) {
        ConnectedThread connectedThread;
        synchronized (this) {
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
