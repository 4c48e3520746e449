package com.zendeno.elm327identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1 (start), 2 (connection type) and 10 (quit and back). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsTheTableTheMenuAndTheUnconnectedState() {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.getActionBar() != null);
        assertTrue(((android.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_quit) != null);
        assertFalse(main.wifiMissing);
        assertEquals("Connect", main.connectMenuItem.getTitle().toString());
        assertFalse(main.rescanMenuItem.isEnabled());
        assertEquals("1.0", main.versionText10.getText().toString());
        assertEquals("2.3", main.versionText23.getText().toString());
        assertEquals("Sent:\n0/" + (main.initCommands.length - 1), main.totalRequestsText.getText().toString());
        assertEquals("unconnected", ((TextView) main.findViewById(R.id.statusTxt)).getText().toString());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_quit));
        assertTrue(main.isFinishing());
    }
}
