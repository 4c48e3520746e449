/*
 * Tests the results dialog and saving the scan log through the documents-tree picker, with a
 * FolderDocumentsProvider registered under a test authority as the folder that the picker returns.
 * setUp joins Wi-Fi, serves an Elm327Adapter that declares v1.5 and rejects ATIB12 on a loopback
 * port, and runs a full scan over WIFI (custom), so every test starts with results. save walks
 * through Results, Save and the Log folder dialog; folderPicker checks that a tree picker was
 * started for a result, and receiveResult then feeds back a picked tree, a vanished folder or a
 * refusal. tearDown takes the activity down and closes the server.
 */
package com.zendeno.elm327identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import dialogs.ButtonDialog;
import host.Elm327Adapter;
import host.FolderDocumentsProvider;

/** The results and saving the log into a picked folder of the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaveLogTest {
    /**
     * Tree URIs are built from this authority, so it must equal the one the provider is set up
     * under.
     */
    private static final String AUTHORITY = "com.zendeno.elm327identifier.test.documents";
    private FolderDocumentsProvider storage;
    private ServerSocket server;
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        Phone.resetStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // storage.folder is the directory on disk that the tests read back and inspect.
        storage = Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        Phone.joinWifi("OBDII");
        // Rejecting only ATIB12 gives one failing line in the results among the passing ones.
        server = Phone.serve(new Elm327Adapter("ELM327 v1.5", Collections.singletonList("ATIB12"), Collections.emptyList()));
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // Returns only once the status ends with scan completed, so each test begins with a full
        // log.
        Phone.scanOverCustomWifi(main, server.getLocalPort());
    }

    @After
    public void tearDown() throws IOException {
        controller.pause().stop().destroy();
        // Closing the server ends the thread that Phone.serve started.
        server.close();
    }

    /** Results, then Save, then the answer to the log-folder dialog: OK or Cancel. */
    private void save(final boolean chooseFolder) {
        main.showResultsButton.performClick();
        Phone.pass(10);
        // The positive button of the results dialog is Save.
        Phone.latestDialog().controller.positiveButton.performClick();
        Phone.pass(10);
        final ButtonDialog folderDialog = Phone.latestDialog();
        assertEquals("Log folder", Phone.shownTitle(folderDialog));
        (chooseFolder ? folderDialog.controller.positiveButton : folderDialog.controller.neutralButton).performClick();
        Phone.pass(10);
    }

    private ShadowActivity.IntentForResult folderPicker() {
        final ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The picker arrives wrapped: the started intent carries the tree request in EXTRA_INTENT,
        // under request code 399.
        assertEquals(399, picker.requestCode);
        final Intent request = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        return picker;
    }

    @Test
    public void resultsShowColouredLinesAndCloseDismissesThem() {
        main.showResultsButton.performClick();
        Phone.pass(10);
        final ButtonDialog results = Phone.latestDialog();
        assertEquals("Command - Version - Result - Raw reply", Phone.shownTitle(results));
        for (final Button button : new Button[] {results.controller.neutralButton, results.controller.positiveButton}) {
            final Rect shown = new Rect();
            // The visible rect's height must equal the button's height, so neither button is
            // clipped off screen.
            assertTrue(button.getGlobalVisibleRect(shown) && shown.height() == button.getHeight());
        }
        // Each line is coloured with a ForegroundColorSpan, read here at the first character of
        // the line.
        final Spanned lines = (Spanned) ((TextView) results.findViewById(R.id.results_text)).getText();
        final String text = lines.toString();
        final int passing = text.indexOf("ATI - 1.0 - true - ATIELM327V15");
        final int failing = text.indexOf("ATIB12 - 2.2 - false - ATIB12?");
        assertTrue(passing >= 0 && failing >= 0);
        // The passing ATI line carries okColor and the rejected ATIB12 line carries errorColor.
        assertEquals(main.okColor, lines.getSpans(passing, passing + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(main.errorColor, lines.getSpans(failing, failing + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        results.controller.neutralButton.performClick();
        Phone.pass(10);
        assertFalse(results.isShowing());
    }

    @Test
    public void saveWritesTheLogToTheFirstFreeFileOfThePickedFolder() throws Exception {
        save(true);
        final Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, FolderDocumentsProvider.ROOT_ID);
        shadowOf(main).receiveResult(folderPicker().intent, Activity.RESULT_OK, new Intent().setData(tree));
        // The picked tree is stored under log_file_uri; "0" is only the default passed to
        // getString.
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(main).getString("log_file_uri", "0"));
        // In the empty folder the first name, with index 0, is used.
        final String log = new String(Files.readAllBytes(new File(storage.folder, "ELM327_Identifier_log0.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.startsWith("ELM327 Identifier 1.17.19" + System.lineSeparator()));
        assertTrue(log.contains("Declared version=ELM327 v1.5"));
        // Log lines are tab-separated command, version, result and raw reply, with carriage
        // returns written as \r.
        assertTrue(log.contains("ATIGN\t1.4\ttrue\tATIGN\\rON\\r\\r>\t"));
        assertEquals("Log file saved to documents", ShadowToast.getTextOfLatestToast());

        // A second save answers no folder dialog, since the folder is remembered; because log0 is
        // taken, log1 is written.
        main.showResultsButton.performClick();
        Phone.pass(10);
        Phone.latestDialog().controller.positiveButton.performClick();
        Phone.pass(10);
        assertTrue(new File(storage.folder, "ELM327_Identifier_log1.txt").isFile());
    }

    @Test
    public void aPickedFolderThatIsGoneLeavesTheLogUnsavedWithoutACrash() {
        save(true);
        // Deleting the folder after it was picked makes the write fail; the test asks only that no
        // success toast shows and that nothing throws.
        assertTrue(storage.folder.delete());
        final Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, FolderDocumentsProvider.ROOT_ID);
        shadowOf(main).receiveResult(folderPicker().intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertNotEquals("Log file saved to documents", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheFolderChoiceSaysTheWritePermissionIsMissing() {
        save(false);
        assertEquals("Write permission missing: no log folder was chosen", ShadowToast.getTextOfLatestToast());
        // Cancel must not start the picker or write any file.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, storage.folder.list().length);
    }

    @Test
    public void aRefusedPickerSaysTheWritePermissionIsMissing() {
        save(true);
        // A cancelled picker clears the grant flag and leaves the folder empty.
        shadowOf(main).receiveResult(folderPicker().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Write permission missing", ShadowToast.getTextOfLatestToast());
        assertFalse(Main.writePermissionGranted);
        assertEquals(0, storage.folder.list().length);
    }
}
