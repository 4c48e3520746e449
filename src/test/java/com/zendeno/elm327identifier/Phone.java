package com.zendeno.elm327identifier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dialogs.ButtonDialog;
import host.Elm327Adapter;

/** The phone's side of the tests: its Wi-Fi network, its dialogs and the passing of time. */
final class Phone {

    private Phone() {
    }

    /** Clears what Main keeps in static fields between runs. */
    static void resetStatics() {
        Main.writePermissionGranted = false;
        Main.bluetoothPermissionGranted = false;
        Main.logDocument = null;
        Main.customWifiAddress = Main.customWifiPort = Main.wifiAddress = Main.wifiPort = "";
    }

    /** Joins the phone to the Wi-Fi network ssid, with internet. */
    static void joinWifi(final String ssid) {
        final Context app = RuntimeEnvironment.getApplication();
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        final android.net.Network network = ShadowNetwork.newInstance(42);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Runs the main looper in 5 ms steps, with real time for the link's threads, until done. */
    static void runUntil(final String what, final BooleanSupplier done, final long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(2);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Runs the main looper for millis of fake time. */
    static void pass(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The dialog's title as its window shows it. */
    static String shownTitle(final ButtonDialog dialog) {
        final TextView title = dialog.findViewById(android.R.id.title);
        assertTrue(title.isShown() && title.getHeight() > 0);
        return title.getText().toString();
    }

    static ButtonDialog latestDialog() {
        return (ButtonDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item at position of the latest dialog's list. */
    static void chooseItem(final int position) {
        final ListView list = latestDialog().findViewById(android.R.id.list);
        list.performItemClick(null, position, position);
        pass(10);
    }

    /** Opens the connection-type dialog and chooses "WIFI (custom)" with the address and port. */
    static ButtonDialog connectCustomWifi(final Main main, final String address, final int port) {
        main.connectDisconnectButton.performClick();
        pass(10);
        chooseItem(main.bluetoothMissing ? 1 : 2);
        final ButtonDialog dialog = latestDialog();
        final LinearLayout fields = (LinearLayout) dialog.params.view;
        ((EditText) fields.getChildAt(0)).setText(address);
        ((EditText) fields.getChildAt(1)).setText(String.valueOf(port));
        dialog.controller.positiveButton.performClick();
        pass(10);
        return dialog;
    }

    /** Serves the adapter stand-in on a free port of 127.0.0.1 until the socket is closed. */
    static ServerSocket serve(final Elm327Adapter adapter) throws IOException {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Thread serving = new Thread(() -> adapter.serve(server));
        serving.setDaemon(true);
        serving.start();
        return server;
    }

    static String status(final Main main) {
        return main.statusText.getText().toString();
    }

    /** Connects through "WIFI (custom)" to the stand-in on port and waits for the scan to end. */
    static void scanOverCustomWifi(final Main main, final int port) throws InterruptedException {
        connectCustomWifi(main, "127.0.0.1", port);
        runUntil("connected", () -> status(main).contains("scan running"), 3000);
        runUntil("scan completed", () -> status(main).endsWith("scan completed"), 30000);
    }
}
