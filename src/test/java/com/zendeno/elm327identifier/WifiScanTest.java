package com.zendeno.elm327identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zendeno.elm327identifier.Phone.status;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dialogs.ButtonDialog;
import host.Elm327Adapter;

/** Wi-Fi, the scan, rescan and disconnect, run against the adapter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
    private ServerSocket server;
    private Elm327Adapter adapter;
    private ActivityController<Main> controller;

    @Before
    public void setUp() {
        Phone.resetStatics();
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.close();
        }
    }

    private int startAdapter(final String id, final List<String> rejected, final List<String> ignored) throws IOException {
        adapter = new Elm327Adapter(id, rejected, ignored);
        server = Phone.serve(adapter);
        return server.getLocalPort();
    }

    private Main start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        return controller.get();
    }

    /** Connects through "WIFI (custom)" to the stand-in and waits for the scan to end. */
    private Main scanned(final List<String> rejected, final List<String> ignored) throws Exception {
        Phone.joinWifi("OBDII");
        final int port = startAdapter("ELM327 v1.5", rejected, ignored);
        final Main main = start();
        Phone.scanOverCustomWifi(main, port);
        return main;
    }

    private static int logLinesOf(final Main main, final String command) {
        int lines = 0;
        for (final String line : main.resultsLog.toString().split(System.lineSeparator())) {
            if (line.startsWith(command + "\t")) {
                lines++;
            }
        }
        return lines;
    }

    /** On the screen with real text metrics, so that the table has room left over for the mark. */
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanOverCustomWifiCountsEveryVersionAndCompletes() throws Exception {
        Phone.joinWifi("OBDII");
        final int port = startAdapter("ELM327 v1.5", Arrays.asList("ATIB12", "ATIB15"), Collections.emptyList());
        final Main main = start();
        Phone.connectCustomWifi(main, "127.0.0.1", port);
        Phone.runUntil("connected", () -> status(main).contains("scan running"), 3000);
        assertEquals("Disconnect", main.connectDisconnectButton.getText().toString());
        assertEquals("Connected to OBDII - scan running", status(main));
        Phone.runUntil("scan completed", () -> status(main).endsWith("scan completed"), 30000);

        assertEquals("<OBDII> says: I'm an ELM327 v1.5", main.declarationText.getText().toString());
        assertEquals(0.2f, ((LinearLayout.LayoutParams) main.separator14b.getLayoutParams()).weight, 0f);
        assertEquals(0f, ((LinearLayout.LayoutParams) main.separator14.getLayoutParams()).weight, 0f);
        assertTrue(main.separator14b.getHeight() > 0 && main.separator14b.getHeight() < main.row6.getHeight());
        for (int i = 0; i < main.initCommands.length - 1; i++) {
            final String command = main.initCommands[i].split(",")[0];
            assertEquals(command + " sent once", 1, logLinesOf(main, command));
        }
        assertEquals("15", main.correctText10.getText().toString());
        assertEquals("0", main.errorText10.getText().toString());
        assertEquals("1", main.correctText13a.getText().toString());
        assertEquals("0", main.correctText22.getText().toString());
        assertEquals("1", main.errorText22.getText().toString());
        assertEquals("1", main.errorText23.getText().toString());
        assertEquals("PPS OK", main.ppsOkText.getText().toString());
        assertEquals(main.totalCommands, main.totalProgressBar.getProgress());
        assertEquals("Sent:\n" + main.totalCommands + "/" + main.totalCommands, main.totalRequestsText.getText().toString());
        assertEquals("Connected to OBDII - scan completed", status(main));
        assertTrue(main.rescanButton.isEnabled());
        assertTrue(main.showResultsButton.isEnabled());
        assertTrue(main.resultsMenuItem.isEnabled());
    }

    @Test
    public void rescanRunsTheScanAgainFromZero() throws Exception {
        final Main main = scanned(Collections.emptyList(), Collections.emptyList());
        main.rescanButton.performClick();
        assertEquals("0", main.correctText10.getText().toString());
        assertFalse(main.rescanButton.isEnabled());
        Phone.runUntil("rescan completed", () -> status(main).endsWith("scan completed"), 30000);
        assertEquals("15", main.correctText10.getText().toString());
        assertEquals(main.totalCommands, main.sentCount);
    }

    @Test
    public void disconnectReturnsTheControlsToConnectAndClearsTheCounts() throws Exception {
        final Main main = scanned(Collections.emptyList(), Collections.emptyList());
        main.connectDisconnectButton.performClick();
        assertEquals("Connect", main.connectDisconnectButton.getText().toString());
        assertEquals("Connect", main.connectMenuItem.getTitle().toString());
        assertEquals("unconnected", status(main));
        assertEquals("0", main.correctText10.getText().toString());
        assertFalse(main.connectDisconnectButton.isEnabled());
        Phone.pass(2000);
        assertTrue(main.connectDisconnectButton.isEnabled());
        assertEquals(0, main.wifiClient.getState());
    }

    @Test
    public void unansweredCommandCountsAsWrongAfterTheTimeoutAndTheScanGoesOn() throws Exception {
        final Main main = scanned(Collections.emptyList(), Collections.singletonList("ATFE"));
        assertEquals("1", main.errorText13a.getText().toString());
        assertEquals("0", main.correctText13a.getText().toString());
        assertEquals("1", main.correctText23.getText().toString());
    }

    @Test
    public void unansweredResetMeansAnUnknownDevice() throws Exception {
        Phone.joinWifi("OBDII");
        final int port = startAdapter("ELM327 v1.5", Collections.emptyList(), Collections.singletonList("ATZ"));
        final Main main = start();
        Phone.connectCustomWifi(main, "127.0.0.1", port);
        Phone.runUntil("unknown device", () -> "unknown device".equals(ShadowToast.getTextOfLatestToast()), 6000);
        assertEquals("unconnected", status(main));
        assertEquals("Connect", main.connectDisconnectButton.getText().toString());
    }

    @Test
    public void adapterClosingItsSocketIsALostConnection() throws Exception {
        final Main main = scanned(Collections.emptyList(), Collections.emptyList());
        final Thread reader = main.wifiClient.connectedThread;
        adapter.hangUp();
        Phone.runUntil("connection lost", () -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals("unconnected", status(main));
        assertEquals("Connect", main.connectDisconnectButton.getText().toString());
        assertEquals("0", main.correctText10.getText().toString());
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void withoutBluetoothWifiIsOfferedAndWifiOffOpensThePanel() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        final Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        final Main main = start();
        main.connectDisconnectButton.performClick();
        Phone.pass(10);
        assertEquals(Arrays.asList("WIFI", "WIFI (custom)"), Arrays.asList(Phone.latestDialog().params.items));
        Phone.chooseItem(0);
        final ShadowActivity.IntentForResult panel = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, panel.requestCode);
        assertEquals(Settings.Panel.ACTION_WIFI, panel.intent.getAction());
        shadowOf(main).receiveResult(panel.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Unable to start Wi-Fi: switch it on in the settings", ShadowToast.getTextOfLatestToast());
        assertEquals("Unable to start Wi-Fi", status(main));
    }

    @Test
    public void wifiWithNoNetworkJoinedEndsUnconnectedAfterItsRetries() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        final Main main = start();
        Phone.connectCustomWifi(main, "127.0.0.1", 35000);
        Phone.pass(100);
        assertEquals("Connecting to Wi-Fi…", status(main));
        Phone.pass(5000);
        assertEquals("wifi device unconnected", status(main));
        assertEquals("Join the adapter's Wi-Fi network first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.wifiClient);
    }

    @Test
    public void badAddressIsRefusedAndTheDialogStaysOpen() {
        final Main main = start();
        final ButtonDialog dialog = Phone.connectCustomWifi(main, "300.1.2", 35000);
        assertEquals("Wrong IP address", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("Wi-Fi address and port", Phone.shownTitle(dialog));
        assertEquals("unconnected", status(main));
    }

    @Test
    public void backDuringAConnectThatIsNotAnsweredEndsTheAttempt() throws Exception {
        Phone.joinWifi("OBDII");
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Fills the adapter's queue of waiting links, so that a further connect is not answered
        final List<Socket> waiting = new ArrayList<>();
        try {
            for (int i = 0; i < 10; i++) {
                waiting.add(new Socket());
                waiting.get(i).connect(server.getLocalSocketAddress(), 300);
            }
        } catch (SocketTimeoutException full) {
            // The queue is full
        }
        final Main main = start();
        Phone.connectCustomWifi(main, "127.0.0.1", server.getLocalPort());
        Phone.runUntil("connecting", () -> main.wifiClient != null && main.wifiClient.connectThread != null
                && main.wifiClient.connectThread.tag != null, 3000);
        final Thread attempt = main.wifiClient.connectThread;
        main.onBackPressed();
        controller.pause().stop().destroy();
        controller = null;
        attempt.join(3000);
        assertFalse(attempt.isAlive());
        assertEquals(0, main.wifiClient.getState());
        for (final Socket socket : waiting) {
            socket.close();
        }
    }

    @Test
    public void portWhereNothingListensGivesTheFailureToast() throws Exception {
        Phone.joinWifi("OBDII");
        final int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        final Main main = start();
        Phone.connectCustomWifi(main, "127.0.0.1", port);
        Phone.runUntil("failure", () -> "Unable to connect".equals(status(main)), 3000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to connect to the selected device(IO"));
        assertTrue(main.connectDisconnectButton.isEnabled());
        assertEquals("Connect", main.connectDisconnectButton.getText().toString());
    }
}
