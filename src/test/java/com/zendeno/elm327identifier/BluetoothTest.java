/*
 * Drives Main under Robolectric through a shadowed Bluetooth adapter whose bonded set holds one
 * device named OBDII, covering the path from the connect button through the connection-type
 * dialog, the paired-device list, the socket connect and a full scan. The other tests cover a
 * missing permission, an adapter that is off, a failed installer check, an empty bonded set and a
 * failed connect. setUp resets Main's statics and prepares the permission and the bonded device,
 * and each test then builds the activity through chooseBluetooth, which taps Connect and picks the
 * first item, Bluetooth. Phone.pass advances fake looper time for UI steps, while Phone.runUntil
 * mixes looper steps with real sleeps so the socket thread can answer.
 */
package com.zendeno.elm327identifier;

import static com.zendeno.elm327identifier.Phone.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.obd.bluetooth.BluetoothService;
import app.obd.bluetooth.PairedDevicesDialog;
import host.Elm327Adapter;

/** Paired devices and the scan over Bluetooth, with the adapter stand-in on the socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The shadow adapter hands out a device for this address, and the test later expects the same
     * text in the list row's address column.
     */
    private static final String MAC = "00:1D:A5:68:98:8B";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    /**
     * Set by chooseBluetooth and read by tearDown to take the activity down.
     */
    private ActivityController<Main> controller;

    @Before
    public void setUp() {
        // Main keeps permission flags, the log document and Wi-Fi addresses in static fields that
        // outlive one test's activity, so they are cleared first.
        Phone.resetStatics();
        // Granted for every test here; withoutTheGrantBluetoothAsksForIt denies it again before
        // the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("OBDII");
        // The bonded set holds only this device, so the paired list has exactly one row, and
        // position 0 always refers to it.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
    }

    @After
    public void tearDown() {
        // Null only if a test threw before chooseBluetooth built the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The installer check passes only for an app installed from the store. */
    @SuppressWarnings("deprecation")
    private void installFromStore() {
        // Without this call the installer check fails and the status reads general error (2), as
        // withoutTheStoreInstallerTheStatusShowsTheGeneralError expects.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    private Main chooseBluetooth() {
        // setup takes the activity through create, start, resume and visible; the 10 ms of looper
        // time lets the connection-type dialog show before its item 0, Bluetooth, is tapped.
        controller = Robolectric.buildActivity(Main.class).setup();
        final Main main = controller.get();
        main.connectDisconnectButton.performClick();
        Phone.pass(10);
        Phone.chooseItem(0);
        return main;
    }

    private static PairedDevicesDialog pairedDevices(final Main main) {
        // The paired list is a fragment added under the tag "dialog"; null means it was never
        // shown or has already been removed.
        return (PairedDevicesDialog) main.getFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void tappingAPairedDeviceConnectsAndScansOverBluetooth() throws Exception {
        installFromStore();
        shadowOf(adapter).setEnabled(true);
        // The socket is created before the app connects, so the served Elm327Adapter can be wired
        // to its output sink and its input feeder.
        final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
        // Rejecting ATIB12 and ATIB15 gives the error count that the test later checks in
        // errorText22.
        final Elm327Adapter elm = new Elm327Adapter("ELM327 v2.1", Arrays.asList("ATIB12", "ATIB15"), Collections.emptyList());
        // serve blocks on the socket streams, so it runs on its own thread; the IOException when
        // the app closes the link ends it quietly.
        final Thread serving = new Thread(() -> {
            try {
                elm.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            } catch (final IOException e) {
                // The app closed the link
            }
        });
        // As a daemon, the serving thread cannot keep the JVM alive if the link is never closed.
        serving.setDaemon(true);
        serving.start();
        final Main main = chooseBluetooth();

        final Dialog dialog = pairedDevices(main).getDialog();
        assertTrue(dialog.isShowing());
        final ListView list = dialog.findViewById(R.id.listView);
        // The first row is inflated straight from the list's adapter to check both text columns.
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("OBDII", ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals(MAC, ((TextView) row.findViewById(R.id.tvMacAddress)).getText().toString());
        list.performItemClick(null, 0, 0);
        // Connecting runs off the main thread, so runUntil polls for up to 3 s until the status
        // shows that the scan has started.
        Phone.runUntil("connected", () -> status(main).contains("scan running"), 3000);
        assertFalse(dialog.isShowing());
        // Both the dialog's window and its fragment must be gone once the device is chosen.
        assertNull(pairedDevices(main));
        assertEquals("Connected to OBDII - scan running", status(main));
        // The whole scan gets up to 30 s of polling before the assertion fails.
        Phone.runUntil("scan completed", () -> status(main).endsWith("scan completed"), 30000);

        assertEquals("<OBDII> says: I'm an ELM327 v2.1", main.declarationText.getText().toString());
        assertEquals(0.2f, ((LinearLayout.LayoutParams) main.separator21.getLayoutParams()).weight, 0f);
        assertEquals("15", main.correctText10.getText().toString());
        assertEquals("1", main.errorText22.getText().toString());
        // sentCount equal to totalCommands means every command of the scan was sent.
        assertEquals(main.totalCommands, main.sentCount);
        assertTrue(main.rescanButton.isEnabled());
    }

    @Test
    public void withoutTheGrantBluetoothAsksForIt() {
        // This overrides setUp's grant, so Main has to ask for the permission itself.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        final Main main = chooseBluetooth();
        final ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request code must be 196, the one the test later passes back to
        // onRequestPermissionsResult.
        assertEquals(196, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        // Without the grant the adapter is not switched on.
        assertFalse(adapter.isEnabled());
        // The denial is delivered by calling the callback directly, as the system would after the
        // prompt.
        main.onRequestPermissionsResult(196, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth permission missing", ShadowToast.getTextOfLatestToast());
        assertFalse(Main.bluetoothPermissionGranted);
    }

    @Test
    public void anAdapterThatIsOffIsSwitchedOnAndPolledBeforeTheList() {
        installFromStore();
        final Main main = chooseBluetooth();
        // chooseBluetooth switched the adapter on; the state is then pushed back to TURNING_ON so
        // that the app's polling finds it unfinished.
        assertTrue(adapter.isEnabled());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        Phone.pass(1000);
        // After 1000 ms in TURNING_ON the progress dialog still shows and no paired list exists
        // yet.
        assertTrue(main.progressDialog.isShowing());
        assertNull(pairedDevices(main));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Once the state is ON, 300 ms of looper time is enough for the next poll to close the
        // progress dialog, show the toast and open the list.
        Phone.pass(300);
        assertFalse(main.progressDialog.isShowing());
        assertEquals("Bluetooth switched on by the app", ShadowToast.getTextOfLatestToast());
        assertTrue(pairedDevices(main).getDialog().isShowing());
    }

    @Test
    public void withoutTheStoreInstallerTheStatusShowsTheGeneralError() {
        // Bluetooth is on and permitted, but installFromStore is not called, so only the installer
        // check can fail.
        shadowOf(adapter).setEnabled(true);
        final Main main = chooseBluetooth();
        assertNull(pairedDevices(main));
        assertEquals("general error (2)", status(main));
        // A long press on the status swaps in the source line, here with nothing between the angle
        // brackets.
        main.statusText.performLongClick();
        assertEquals("source: <>", status(main));
    }

    @Test
    public void withNoPairedDeviceTheStatusAndAToastSaySo() {
        installFromStore();
        shadowOf(adapter).setEnabled(true);
        // An empty bonded set replaces the one device that setUp added.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        final Main main = chooseBluetooth();
        assertNull(pairedDevices(main));
        assertEquals("No paired device", status(main));
        assertEquals("No paired device: pair the adapter in the Bluetooth settings first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConnectThatFailsShowsTheFailureAndTheUnconnectedState() throws Exception {
        installFromStore();
        shadowOf(adapter).setEnabled(true);
        final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
        // The socket is closed and given a connect exception, so the app's connect on this device
        // fails with refused.
        socket.close();
        shadowOf(socket).setConnectException(new IOException("refused"));
        final Main main = chooseBluetooth();
        final ListView list = pairedDevices(main).getDialog().findViewById(R.id.listView);
        // The radio drops out, so the channel 1 fallback can't open a socket either
        shadowOf(adapter).setEnabled(false);
        list.performItemClick(null, 0, 0);
        // Up to 5 s covers the first connect and the fallback, both of which fail.
        Phone.runUntil("failed", () -> "Unable to connect".equals(status(main)), 5000);
        assertEquals("Unable to connect to the selected device", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", main.connectDisconnectButton.getText().toString());
        assertTrue(main.connectDisconnectButton.isEnabled());
        // The client's state is back at 0 after the failure.
        assertEquals(0, main.bluetoothClient.getState());
    }
}
