/*
 * Carries traffic over one open connection for the service that created it. run() blocks reading
 * up to 1024 bytes at a time and posts each chunk to the owner's handler as message 2, with the
 * byte count in arg1 and a buffer copy as obj. A read error or end of stream posts message 8 and
 * ends the thread. The owning service calls write() and close() from other threads, and close()
 * also ends a blocked read. Both mode branches do the same work and differ only in the owner type
 * they cast to.
 */
package app.obd.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Reads from and writes to an open connection; mode 0 is Bluetooth, mode 1 is Wi-Fi.
 */
public final class ConnectedThread extends Thread {
    /**
     * The streams and socket are volatile because close() and write() run on threads other than
     * the one running run().
     */
    public volatile InputStream inputStream;
    public final int mode;
    /**
     * Either a BluetoothService or a WifiService, matching mode; run() casts it to reach the
     * handler.
     */
    public final Object owner;
    public volatile OutputStream outputStream;
    public volatile Closeable socket;

    /**
     * A stream lookup that fails leaves its field null. If the input stream fails, the output
     * lookup is skipped too, so both stay null.
     */
    public ConnectedThread(BluetoothService bluetoothService, BluetoothSocket bluetoothSocket) {
        InputStream inputStream;
        this.mode = 0;
        this.owner = bluetoothService;
        this.socket = bluetoothSocket;
        OutputStream outputStream = null;
        try {
            inputStream = bluetoothSocket.getInputStream();
            try {
                outputStream = bluetoothSocket.getOutputStream();
            } catch (IOException ignored) {
            }
        } catch (IOException e) {
            inputStream = null;
        }
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public ConnectedThread(WifiService wifiService, Socket socket) {
        InputStream inputStream;
        this.mode = 1;
        this.owner = wifiService;
        this.socket = socket;
        OutputStream outputStream = null;
        try {
            inputStream = socket.getInputStream();
            try {
                outputStream = socket.getOutputStream();
            } catch (IOException ignored) {
            }
        } catch (IOException e) {
            inputStream = null;
        }
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /**
     * Closes input, then output, then the socket; an IOException at any step skips the later
     * closes. Closing is what unblocks a read in run(), whose IOException then posts message 8.
     */
    public final void close() {
        switch (this.mode) {
            case 0:
                try {
                    InputStream inputStream = this.inputStream;
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    OutputStream outputStream = this.outputStream;
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    Closeable bluetoothSocket = this.socket;
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                        return;
                    }
                    return;
                } catch (IOException ignored) {
                    return;
                }
            default:
                try {
                    InputStream inputStream = this.inputStream;
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    OutputStream outputStream = this.outputStream;
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    Closeable socket = this.socket;
                    if (socket != null) {
                        socket.close();
                        return;
                    }
                    return;
                } catch (IOException ignored) {
                    return;
                }
        }
    }

    /**
     * Writes the whole array and flushes it at once. After interrupt() from stop() it returns
     * without writing, and a failed write is dropped without notice.
     */
    public final void write(byte[] data) {
        switch (this.mode) {
            case 0:
                if (isInterrupted()) {
                    return;
                }
                try {
                    OutputStream outputStream = this.outputStream;
                    outputStream.write(data);
                    outputStream.flush();
                    return;
                } catch (IOException ignored) {
                    return;
                }
            default:
                if (isInterrupted()) {
                    return;
                }
                try {
                    OutputStream outputStream = this.outputStream;
                    outputStream.write(data);
                    outputStream.flush();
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
                // One buffer is reused for every read, so each message carries a clone, and arg1
                // says how many leading bytes are valid. For example, a 5-byte reply gives arg1 of
                // 5 and a 1024-byte array whose bytes past index 4 are zero or left over from
                // earlier reads.
                byte[] buffer = new byte[1024];
                // The interrupt check runs only before the first read. After that the inner loop
                // leaves only through an IOException, so an interrupt alone does not end a blocked
                // read.
                while (!isInterrupted()) {
                    try {
                        while (true) {
                            int read = this.inputStream.read(buffer);
                            if (read == -1) {
                                // End of stream: the peer closed the link, so it is lost
                                throw new IOException("end of stream");
                            }
                            ((BluetoothService) this.owner).handler.obtainMessage(2, read, -1, buffer.clone()).sendToTarget();
                        }
                    } catch (IOException e) {
                        // Message 8 is sent for any read failure, including the one caused by
                        // close() during stop(), so the handler receives it after a deliberate
                        // stop too.
                        Handler handler = ((BluetoothService) this.owner).handler;
                        handler.sendMessage(handler.obtainMessage(8));
                        return;
                    }
                }
                return;
            default:
                // The same loop as mode 0, but posting to the WifiService handler.
                byte[] wifiBuffer = new byte[1024];
                while (!isInterrupted()) {
                    try {
                        while (true) {
                            int read = this.inputStream.read(wifiBuffer);
                            if (read == -1) {
                                // End of stream: the peer closed the link, so it is lost
                                throw new IOException("end of stream");
                            }
                            ((WifiService) this.owner).handler.obtainMessage(2, read, -1, wifiBuffer.clone()).sendToTarget();
                        }
                    } catch (IOException e) {
                        Handler handler = ((WifiService) this.owner).handler;
                        handler.sendMessage(handler.obtainMessage(8));
                        return;
                    }
                }
                return;
        }
    }
}
