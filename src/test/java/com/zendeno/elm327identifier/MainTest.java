/*
 * Checks Main's first screen and its connection choices under Robolectric, without ever opening a
 * link. start builds a fully resumed activity, and tapMenu fires a toolbar menu action by id, so
 * menu handling is reached just as it is by a tap. The tests cover the toolbar, the menu states,
 * the version labels and the status at start; the connection-type dialog from both the button and
 * the menu; which radios are offered when Wi-Fi or Bluetooth is absent; and that Quit and Back
 * finish the activity.
 */
package com.zendeno.elm327identifier;

import static com.zendeno.elm327identifier.Phone.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import dialogs.ButtonDialog;

/** Start, choosing a connection, quit and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() {
        // Main's static permission flags, log document and Wi-Fi addresses would otherwise carry
        // over between tests run in one JVM.
        Phone.resetStatics();
    }

    private static Main start() {
        // No controller is kept, so these activities are never taken down explicitly.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Taps the item of the toolbar's menu, as a user does. */
    private static boolean tapMenu(final Main main, final int id) {
        // The returned boolean is what the tests assert to show that the menu handled the id.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void startShowsTheToolbarMenuTheTableAndTheUnconnectedState() {
        final Main main = start();
        final Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar must be installed as the activity's action bar.
        assertNotNull(main.getActionBar());
        assertEquals("ELM327 Identifier", toolbar.getTitle().toString());
        // assertSame proves that the field holds the toolbar's own menu item and not a copy.
        assertSame(main.connectMenuItem, toolbar.getMenu().findItem(R.id.menu_conn_discon));
        assertEquals("Connect", main.connectMenuItem.getTitle().toString());
        assertFalse(main.rescanMenuItem.isEnabled());
        assertFalse(main.resultsMenuItem.isEnabled());
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_quit));
        // The labels are compared in table order, eleven of them from 1.0 to 2.3.
        final String[] versions = {"1.0", "1.1", "1.2", "1.3", "1.3a", "1.4", "1.4b", "2.0", "2.1", "2.2", "2.3"};
        final android.widget.TextView[] labels = {main.versionText10, main.versionText11, main.versionText12, main.versionText13,
                main.versionText13a, main.versionText14, main.versionText14b, main.versionText20, main.versionText21,
                main.versionText22, main.versionText23};
        for (int i = 0; i < versions.length; i++) {
            assertEquals(versions[i], labels[i].getText().toString());
        }
        // The Sent total shown at start is one less than the length of initCommands.
        assertEquals("Sent:\n0/" + (main.initCommands.length - 1), main.totalRequestsText.getText().toString());
        assertEquals("unconnected", status(main));
        assertFalse(main.rescanButton.isEnabled());
        assertFalse(main.showResultsButton.isEnabled());
    }

    @Test
    public void connectButtonAndMenuOpenTheConnectionTypeDialog() {
        final Main main = start();
        main.connectDisconnectButton.performClick();
        // The click only posts the dialog, so 10 ms of looper time lets it show.
        Phone.pass(10);
        final ButtonDialog dialog = Phone.latestDialog();
        assertEquals("Connection type", Phone.shownTitle(dialog));
        assertEquals(Arrays.asList("Bluetooth", "WIFI", "WIFI (custom)"), Arrays.asList(dialog.params.items));
        assertEquals("Cancel", dialog.controller.neutralButton.getText().toString());
        // Cancel is the neutral button, and clicking it must close the dialog.
        dialog.controller.neutralButton.performClick();
        Phone.pass(10);
        assertFalse(dialog.isShowing());
        assertTrue(tapMenu(main, R.id.menu_conn_discon));
        Phone.pass(10);
        // The menu opens a new dialog instance; the cancelled one is not shown again.
        assertTrue(Phone.latestDialog() != dialog && Phone.latestDialog().isShowing());
        assertEquals(3, Phone.latestDialog().params.items.length);
    }

    @Test
    public void onlyTheRadiosThatExistAreOffered() {
        // With no Wi-Fi feature, a toast at start says so and the dialog offers only Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        final Main noWifi = start();
        assertTrue(ShadowToast.showedToast("Wi-Fi was not found on this device"));
        noWifi.connectDisconnectButton.performClick();
        Phone.pass(10);
        final ButtonDialog dialog = Phone.latestDialog();
        assertEquals(Arrays.asList("Bluetooth"), Arrays.asList(dialog.params.items));

        // With Bluetooth also gone, a toast replaces the dialog, so the latest dialog is still the
        // one noWifi opened.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        final Main neither = start();
        neither.connectDisconnectButton.performClick();
        Phone.pass(10);
        assertEquals("Neither Bluetooth nor Wi-Fi was found on this device", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, Phone.latestDialog());
    }

    @Test
    public void quitAndBackFinishTheActivity() {
        final Main quit = start();
        // The menu must handle Quit, and the activity must then be finishing.
        assertTrue(tapMenu(quit, R.id.menu_quit));
        assertTrue(quit.isFinishing());
        final Main back = start();
        // Back on the first screen finishes the activity rather than leaving it open.
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }
}
