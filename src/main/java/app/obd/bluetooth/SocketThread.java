/*
 * Runs the socket side of connection setup off the UI thread. In Bluetooth mode it holds a
 * listening RFCOMM server socket and loops on accept(). It hands each accepted socket to
 * BluetoothService.connected() while the service is listening or connecting. In Wi-Fi mode it
 * opens one TCP connection to Main.wifiAddress and Main.wifiPort. It posts message 6 on success,
 * or message 7 with a connection_error value on failure, then hands the socket to connected().
 * cancel() closes whichever socket the mode uses, which ends a blocked accept() or connect().
 */
package app.obd.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendeno.elm327identifier.Main;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Mode 0 listens for incoming Bluetooth connections; mode 1 opens the Wi-Fi TCP connection.
 */
public final class SocketThread extends Thread {
    public final int mode;
    public final Object owner;
    /**
     * In mode 0 this is the server socket, or null if listening could not start. In mode 1 it is
     * the TCP socket, assigned only after a successful connect.
     */
    public Closeable socket;
    /**
     * Mode 0 keeps the thread-name suffix here. Mode 1 keeps the Socket here from the start of the
     * connect, where cancel() on another thread closes it.
     */
    public volatile Object tag;

    public SocketThread(BluetoothService bluetoothService) {
        this.mode = 0;
        this.owner = bluetoothService;
        this.tag = "Secure";
        BluetoothServerSocket bluetoothServerSocket = null;
        try {
            // If listening fails, socket stays null and run() ends at its first accept(), where
            // the NullPointerException is caught.
            bluetoothServerSocket = bluetoothService.adapter.listenUsingRfcommWithServiceRecord("obdMonitorSecure", BluetoothService.SPP_UUID);
        } catch (IOException ignored) {
        }
        this.socket = bluetoothServerSocket;
    }

    public SocketThread(WifiService wifiService) {
        this.mode = 1;
        this.owner = wifiService;
        this.tag = null;
    }

    private void connect() {
        setName("ConnectThread");
        try {
            Socket newSocket = new Socket();
            this.tag = newSocket;
            // The timeout is 10000 ms, ten seconds. A failed connect, including one closed by
            // cancel(), lands in a catch and posts message 7.
            newSocket.connect(new InetSocketAddress(Main.wifiAddress, Integer.parseInt(Main.wifiPort)), 10000);
            ((Socket) this.tag).setKeepAlive(true);
            WifiService.sendWifiConnectedMessage((WifiService) this.owner);
        } catch (UnknownHostException e) {
            Handler handler = ((WifiService) this.owner).handler;
            Message message = handler.obtainMessage(7);
            Bundle bundle = new Bundle();
            bundle.putString("connection_error", "UnknownHost");
            message.setData(bundle);
            handler.sendMessage(message);
            return;
        } catch (IOException e) {
            Handler handler = ((WifiService) this.owner).handler;
            Message message = handler.obtainMessage(7);
            Bundle bundle = new Bundle();
            bundle.putString("connection_error", "IO)");
            message.setData(bundle);
            handler.sendMessage(message);
            return;
        }
        WifiService wifiService = (WifiService) this.owner;
        Socket connectedSocket = (Socket) this.tag;
        this.socket = connectedSocket;
        // connectThread is cleared under the service lock before connected(). Otherwise
        // connected() would call cancel() on this thread, which would close this socket.
        synchronized (wifiService) {
            wifiService.connectThread = null;
        }
        if (connectedSocket != null) {
            wifiService.connected(connectedSocket);
        }
    }

    public final void cancel() {
        switch (this.mode) {
            case 0:
                try {
                    Closeable serverSocket = this.socket;
                    if (serverSocket != null) {
                        serverSocket.close();
                        return;
                    }
                    return;
                } catch (IOException ignored) {
                    return;
                }
            default:
                try {
                    // tag holds the Socket while it is still connecting too, so closing it ends
                    // a pending connect instead of letting it hand over a link after a stop.
                    Socket tcpSocket = (Socket) this.tag;
                    if (tcpSocket != null) {
                        tcpSocket.close();
                        return;
                    }
                    return;
                } catch (IOException ignored) {
                    return;
                }
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The tag suffix makes the name AcceptThreadSecure.
                setName("AcceptThread" + ((String) this.tag));
                while (true) {
                    // Stop accepting once connected (2) or stopping (4)
                    int currentState = ((BluetoothService) this.owner).state;
                    if (currentState == 2 || currentState == 4) {
                        return;
                    }
                    BluetoothSocket accept;
                    try {
                        accept = ((BluetoothServerSocket) this.socket).accept();
                    } catch (IOException | NullPointerException ignored) {
                        return;
                    }
                    if (accept != null) {
                        // The state is read again under the service lock, since it may have
                        // changed while accept() blocked. In states 1 and 3 the socket goes to
                        // connected(), which also closes this thread's server socket. The next
                        // pass of the loop then sees state 2 and returns.
                        synchronized ((BluetoothService) this.owner) {
                            int acceptState = ((BluetoothService) this.owner).state;
                            if (acceptState == 0 || acceptState == 2) {
                                try {
                                    accept.close();
                                } catch (IOException ignored) {
                                }
                            } else if (acceptState == 1) {
                                ((BluetoothService) this.owner).connected(accept);
                            } else if (acceptState == 3) {
                                ((BluetoothService) this.owner).connected(accept);
                            }
                        }
                    }
                }
            default:
                connect();
                return;
        }
    }
}
