/*
 * Opens an outgoing RFCOMM link to one Bluetooth device on its own thread and hands the open
 * socket to its BluetoothService. run() first waits two seconds and tries the socket built in the
 * constructor. If that fails, it closes that socket and tries a channel-1 socket made by
 * reflection. On success it posts message 6 with connection_method STD or ALT, clears the
 * service's connectThread under the service lock and calls connected(). If both attempts fail, it
 * posts message 7 and ends.
 */
package app.obd.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;

public final class BluetoothConnectThread extends Thread {
    /**
     * Used only as the thread-name suffix, so the thread is named ConnectThreadSecure.
     */
    public final String connectionType;
    public final BluetoothDevice device;
    public final BluetoothService service;
    /**
     * Holds the socket in use: the secure one first, then the fallback. The service closes this
     * field to abort a running attempt.
     */
    public BluetoothSocket socket;
    public BluetoothSocket secureSocket = null;
    public BluetoothSocket fallbackSocket = null;

    public BluetoothConnectThread(BluetoothService bluetoothService, BluetoothDevice bluetoothDevice) {
        this.service = bluetoothService;
        this.device = bluetoothDevice;
        this.connectionType = "Secure";
        try {
            // If creation throws, socket stays null, the later connect() call fails, and run()
            // goes straight to the fallback.
            BluetoothSocket rfcommSocket = bluetoothDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            this.secureSocket = rfcommSocket;
            this.socket = rfcommSocket;
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void run() {
        Handler handler;
        Message message;
        setName("ConnectThread" + this.connectionType);
        try {
            // Each attempt waits two seconds first. A device that fails both ways therefore
            // reports message 7 no sooner than about four seconds after start.
            SystemClock.sleep(2000L);
            this.socket.connect();
            handler = this.service.handler;
            message = handler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("connection_method", "STD");
            message.setData(bundle);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                BluetoothSocket currentSocket = this.socket;
                if (currentSocket != null) {
                    currentSocket.close();
                }
                BluetoothSocket secure = this.secureSocket;
                if (secure != null) {
                    secure.close();
                }
            } catch (IOException ignored) {
            }
            // Fall back to the hidden createRfcommSocket(int) on channel 1
            try {
                BluetoothDevice bluetoothDevice = this.device;
                BluetoothSocket fallback = (BluetoothSocket) bluetoothDevice.getClass().getMethod("createRfcommSocket", Integer.TYPE).invoke(bluetoothDevice, 1);
                this.fallbackSocket = fallback;
                this.socket = fallback;
                SystemClock.sleep(2000L);
                this.socket.connect();
                handler = this.service.handler;
                message = handler.obtainMessage(6);
                Bundle bundle = new Bundle();
                bundle.putString("connection_method", "ALT");
                message.setData(bundle);
            } catch (Exception fallbackError) {
                fallbackError.printStackTrace();
                try {
                    BluetoothSocket currentSocket = this.socket;
                    if (currentSocket != null) {
                        currentSocket.close();
                    }
                    BluetoothSocket fallback = this.fallbackSocket;
                    if (fallback != null) {
                        fallback.close();
                    }
                } catch (IOException ignored) {
                }
                Handler errorHandler = this.service.handler;
                errorHandler.sendMessage(errorHandler.obtainMessage(7));
                return;
            }
        }
        // Reached only after one attempt succeeded. Message 6 is posted before the hand-over, so
        // it reaches the handler ahead of the state 2 that connected() posts.
        handler.sendMessage(message);
        BluetoothService bluetoothService = this.service;
        // connectThread must be cleared before connected(). Otherwise connected() would find this
        // thread and close its socket, which is the socket just opened.
        synchronized (bluetoothService) {
            bluetoothService.connectThread = null;
        }
        this.service.connected(this.socket);
    }
}
