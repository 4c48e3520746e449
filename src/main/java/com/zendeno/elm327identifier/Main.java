/*
 * Runs an Activity that tests an adapter reached over Bluetooth, or through the WiFi setup path,
 * with a list of AT commands and counts accepted and rejected replies for each version label from
 * 1.0 to 2.3. The user picks a connection type in showConnectionTypeDialog, connectByType enables
 * the radio or lists paired devices, and onDeviceSelected hands the chosen device to a
 * BluetoothService. Text chunks from the link go through appendResponse, which buffers them up to
 * the '>' prompt, normalizes them and passes them to handleResponse. handleResponse scores the
 * reply against currentCommand, updates the table and calls sendCommand with the next entry of
 * initCommands, so each reply triggers the next command. A scan begins with resetCommand, whose
 * reply sets up the log header, and ends when sendCommand receives a command containing ENDSTRING;
 * the results can then be shown in a dialog and written by saveLog.
 */
package com.zendeno.elm327identifier;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.DocumentsContractApi19;

import app.obd.bluetooth.BluetoothService;
import app.obd.bluetooth.ButtonClickListener;
import app.obd.bluetooth.ConnectionHandler;
import app.obd.bluetooth.DelayedTask;
import app.obd.bluetooth.DialogClickListener;
import app.obd.bluetooth.PairedDeviceDialogListener;
import app.obd.bluetooth.PairedDevicesAdapter;
import app.obd.bluetooth.PairedDevicesDialog;
import app.obd.bluetooth.ResponseListener;
import app.obd.bluetooth.SendCommandTask;
import app.obd.bluetooth.ServiceContext;
import app.obd.bluetooth.SourceLongClickListener;
import app.obd.bluetooth.WifiService;

import dialogs.ButtonDialog;
import dialogs.DialogParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Acts as the PairedDeviceDialogListener through onDeviceSelected, and is handed as `this`,
 * together with an integer selector, to the button, dialog, delayed-task and connection-handler
 * helpers, so they all read and change the public state below.
 */
public class Main extends Activity implements ResponseListener, PairedDeviceDialogListener {

    /**
     * Below Android 11 (R), saveLog stores here the numbered file it last wrote; on R and above
     * saveLog uses a local DocumentFile of the same name instead.
     */
    public static File logFile;
    /**
     * Set in onCreate only below Android 11 (R), to a fixed folder under external storage; saveLog
     * creates it on first use.
     */
    public static File logDirectory;
    /**
     * Tree document of the folder the user picked, restored in onCreate from the "log_file_uri"
     * preference or set after request 399 in onActivityResult.
     */
    public static DocumentFile logDocument;
    /**
     * Set by the result of request 197 or by the folder pick of request 399; saveLog writes
     * nothing while it is false.
     */
    public static Boolean writePermissionGranted = false;
    /**
     * Set only from the result of permission request 196 in onRequestPermissionsResult.
     */
    public static Boolean bluetoothPermissionGranted = false;
    public static String customWifiAddress = "";
    public static String customWifiPort = "";
    public static String wifiAddress = "";
    public static String wifiPort = "";
    /**
     * installedFromStore, realDevice and notDebuggable are computed once in onCreate, and
     * showBondedDevices lists devices only when all three are true.
     */
    public Boolean installedFromStore = false;
    public Boolean realDevice = false;
    public Boolean notDebuggable = false;
    /**
     * Stays null when the device has no Bluetooth adapter, in which case bluetoothMissing is set
     * and Bluetooth is left out of the connection choices.
     */
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * Stays null when the WiFi feature is absent, because onCreate then skips the lookup.
     */
    public WifiManager wifiManager;
    /**
     * Both clients start null; onDeviceSelected creates the Bluetooth one on first use and reuses
     * it, and connectByType treats a null WiFi client like one whose state is 0.
     */
    public WifiService wifiClient = null;
    public BluetoothService bluetoothClient = null;
    /**
     * Rows row0 to row10 hold versions 1.0, 1.1, 1.2, 1.3, 1.3a, 1.4, 1.4b, 2.0, 2.1, 2.2 and 2.3
     * in that order; every per-version field below uses the same suffix, so 13a always belongs to
     * row4.
     */
    public View row0;
    public View row1;
    public View row2;
    public View row3;
    public View row4;
    public View row5;
    public View row6;
    public View row7;
    public View row8;
    public View row9;
    public View row10;
    public View totalRow;
    public TextView totalRequestsText;
    public TextView versionText10;
    public TextView versionText11;
    public TextView versionText12;
    public TextView versionText13;
    public TextView versionText13a;
    public TextView versionText14;
    public TextView versionText14b;
    public TextView versionText20;
    public TextView versionText21;
    public TextView versionText22;
    public TextView versionText23;
    /**
     * Both PPS labels live in row1, the 1.1 row, and handleResponse fills one and clears the other
     * depending on whether ATPPS was accepted.
     */
    public TextView ppsOkText;
    public TextView ppsKoText;
    public TextView correctText10;
    public TextView correctText11;
    public TextView correctText12;
    public TextView correctText13;
    public TextView correctText13a;
    public TextView correctText14;
    public TextView correctText14b;
    public TextView correctText20;
    public TextView correctText21;
    public TextView correctText22;
    public TextView correctText23;
    public TextView errorText10;
    public TextView errorText11;
    public TextView errorText12;
    public TextView errorText13;
    public TextView errorText13a;
    public TextView errorText14;
    public TextView errorText14b;
    public TextView errorText20;
    public TextView errorText21;
    public TextView errorText22;
    public TextView errorText23;
    public ProgressBar resultProgress10;
    public ProgressBar resultProgress11;
    public ProgressBar resultProgress12;
    public ProgressBar resultProgress13;
    public ProgressBar resultProgress13a;
    public ProgressBar resultProgress14;
    public ProgressBar resultProgress14b;
    public ProgressBar resultProgress20;
    public ProgressBar resultProgress21;
    public ProgressBar resultProgress22;
    public ProgressBar resultProgress23;
    public View separator10;
    public View separator11;
    public View separator12;
    public View separator13;
    public View separator13a;
    public View separator14;
    public View separator14b;
    public View separator20;
    public View separator21;
    public View separator22;
    public View separator23;
    public ProgressBar totalProgressBar;
    public TextView statusText;
    public TextView declarationText;
    public Button connectDisconnectButton;
    public Button rescanButton;
    public Button showResultsButton;
    /**
     * Collects partial chunks until a chunk ends with the prompt; read and written only inside
     * synchronized(main) in appendResponse.
     */
    public String receivedBuffer = "";
    /**
     * Must hold the command whose reply is arriving: handleResponse looks it up by field 0 of
     * initCommands and compares it with resetCommand, and an empty value makes any late reply
     * match nothing.
     */
    public String currentCommand = "";
    public String deviceIdCommand = "";
    public String resetCommand = "";
    /**
     * Correct and error counters per version; handleResponse raises exactly one of the pair for
     * each versioned reply and resetResults sets all of them back to 0.
     */
    public int correctCount10 = 0;
    public int correctCount11 = 0;
    public int correctCount12 = 0;
    public int correctCount13 = 0;
    public int correctCount13a = 0;
    public int correctCount14 = 0;
    public int correctCount14b = 0;
    public int correctCount20 = 0;
    public int correctCount21 = 0;
    public int correctCount22 = 0;
    public int correctCount23 = 0;
    /**
     * Counts distinct commands answered, not replies: it only rises when currentCommand differs
     * from previousCommand.
     */
    public int sentCount = 0;
    public int errorCount10 = 0;
    public int errorCount11 = 0;
    public int errorCount12 = 0;
    public int errorCount13 = 0;
    public int errorCount13a = 0;
    public int errorCount14 = 0;
    public int errorCount14b = 0;
    public int errorCount20 = 0;
    public int errorCount21 = 0;
    public int errorCount22 = 0;
    public int errorCount23 = 0;
    public String previousCommand = "";
    /**
     * Set in onCreate to initCommands.length − 1 and used as the maximum of totalProgressBar and
     * as the denominator of the sent label.
     */
    public int totalCommands = 0;
    public String deviceName = "";
    /**
     * Coloured lines for the results dialog, while resultsLog below keeps the tab-separated text
     * that saveLog writes; handleResponse appends to both and clears both when a reset reply
     * starts a new scan.
     */
    public final SpannableStringBuilder resultsSpannable = new SpannableStringBuilder("");
    public final StringBuilder resultsLog = new StringBuilder("");
    public String lastLine = "";
    /**
     * Cleared when a non-empty reply completes in appendResponse and in resetConnectionState.
     */
    public boolean responsePending = false;
    public boolean usingWifi = false;
    /**
     * showConnectionTypeDialog offers one of these three lists according to bluetoothMissing and
     * wifiMissing; the chosen label is the type string that connectByType switches on.
     */
    public final CharSequence[] connectionTypesAll = {"Bluetooth", "WIFI", "WIFI (custom)"};
    public final CharSequence[] connectionTypesWifi = {"WIFI", "WIFI (custom)"};
    public final CharSequence[] connectionTypesBluetooth = {"Bluetooth"};
    public boolean bluetoothMissing = false;
    public boolean wifiMissing = false;
    public ButtonDialog.Builder logFolderDialogBuilder = null;
    /**
     * Each Handler below is paired with a DelayedTask whose selector it posts or removes;
     * appendResponse removes receiveTimeoutTask once a reply completes, and onDestroy removes both
     * the receive and reset tasks.
     */
    public final Handler receiveHandler = new Handler();
    public final DelayedTask receiveTimeoutTask = new DelayedTask(this, 0);
    public final Handler resetHandler = new Handler();
    public final DelayedTask resetTask = new DelayedTask(this, 1);
    public SharedPreferences preferences = null;
    public MenuItem connectMenuItem = null;
    public MenuItem rescanMenuItem = null;
    public MenuItem resultsMenuItem = null;
    public int warningColor;
    public int okColor;
    public int ppsColor;
    public int transparentColor;
    public String[] initCommands;
    /**
     * Delay in milliseconds that sendCommand waits before posting each command to the link.
     */
    public final int commandDelayMs = 50;
    public final int responseTimeoutMs = 1500;
    public final Handler scanStartHandler = new Handler();
    public final DelayedTask scanStartTask = new DelayedTask(this, 2);
    public int wifiEnableRetries = 0;
    public final Handler wifiEnableHandler = new Handler();
    public final DelayedTask wifiEnableTask = new DelayedTask(this, 3);
    public int bluetoothEnableRetries = 0;
    public final Handler bluetoothEnableHandler = new Handler();
    public final DelayedTask bluetoothEnableTask = new DelayedTask(this, 4);
    public int wifiCheckRetries = 0;
    public final Handler wifiCheckHandler = new Handler();
    public final DelayedTask wifiCheckTask = new DelayedTask(this, 5);
    public ProgressDialog progressDialog = null;
    /**
     * Both handlers run on the main looper; the selector 0 one is given to BluetoothService in
     * onDeviceSelected.
     */
    public final ConnectionHandler bluetoothConnectionHandler = new ConnectionHandler(this, Looper.getMainLooper(), 0);
    public final ConnectionHandler wifiConnectionHandler = new ConnectionHandler(this, Looper.getMainLooper(), 1);
    public int errorColor;

    /**
     * Returns "" instead of null, both when the lookup throws and when the installer is unknown,
     * so onCreate can call equals on the result without a null check.
     */
    public static String getInstallerPackage(final Context context) {
        String installer = "";
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (final Throwable t) {
            // The installer stays empty
        }
        return installer != null ? installer : "";
    }

    /**
     * Static entry point for incoming text; it locks the Main instance, the same monitor that the
     * synchronized handleResponse uses, so chunks and their scoring are handled one at a time.
     */
    public static void appendResponse(final Main main, final String msg) {
        synchronized (main) {
            if (main.receivedBuffer == null) {
                main.receivedBuffer = "";
            }
            // Only the end of the new chunk is tested, so a reply is complete only when a chunk
            // ends with '>' or '>' plus a carriage return; e.g. chunks "41 00\r" then "BE 1F\r\r>"
            // build one buffer that normalizes to "4100BE1F".
            if (msg.endsWith(">") || msg.endsWith(">\r")) {
                main.receivedBuffer += msg;
                final String responseString = normalizeResponse(main.receivedBuffer);
                // A reply that normalizes to nothing, such as a lone prompt, is dropped without
                // calling handleResponse, and the receive timeout task stays posted.
                if (!responseString.equals("")) {
                    main.responsePending = false;
                    main.receiveHandler.removeCallbacks(main.receiveTimeoutTask);
                    main.handleResponse(main.receivedBuffer, responseString);
                }
                // The buffer is emptied after every prompt, whether or not the reply was handled,
                // so the next command starts from a clean buffer.
                main.receivedBuffer = "";
            } else {
                main.receivedBuffer += msg;
            }
        }
    }

    /**
     * Removes prompt, CR and LF, the status words and spaces, colons and dots, then upper-cases,
     * e.g. "SEARCHING...\r41 0c\r\r>" becomes "410C". "SEARCHING..." is removed before the dots so
     * the word vanishes whole, and '?' is kept because handleResponse counts a reply holding it as
     * rejected.
     */
    public static String normalizeResponse(final String receivedString) {
        return receivedString.replace(">", "").replace("\r", "").replace("\n", ""). replace("STOPPED", "").replace("SEARCHING...", "").replace("CONNECTED?", "").replace(" ", "").replace(":", "").replace(".", "").toUpperCase();
    }

    /**
     * Type strings come from the labels in connectionTypesAll, connectionTypesWifi and
     * connectionTypesBluetooth, matched exactly and case-sensitively.
     */
    public static void connectByType(final Main main, final String type) {
        switch (type) {
            case "WIFI":
                if (!main.wifiManager.isWifiEnabled()) {
                    // From Android 10 (Q) apps cannot switch WiFi on themselves, so the system
                    // settings panel opens with request code 2 and onActivityResult continues from
                    // there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Ask the user with Android native dialog to enable the WiFi
                        main.startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), 2);
                    } else {
                        // Older versions switch WiFi on directly and check again after 1000 ms
                        // through wifiEnableTask; when setWifiEnabled returns false nothing is
                        // scheduled.
                        if (main.wifiManager.setWifiEnabled(true)) {
                            main.wifiEnableHandler.postDelayed(main.wifiEnableTask, 1000);
                        }
                    }
                } else {
                    // With no WiFi client yet, or one in state 0, the connection is checked after
                    // 100 ms; a client in any other state leads to scanStartTask after 1500 ms.
                    if (main.wifiClient == null) {
                        main.wifiCheckHandler.postDelayed(main.wifiCheckTask, 100);
                    } else if (main.wifiClient.getState() == 0) {
                        main.wifiCheckHandler.postDelayed(main.wifiCheckTask, 100);
                    } else {
                        main.scanStartHandler.postDelayed(main.scanStartTask, 1500);
                    }

                }
                break;
            case "Bluetooth":
                // Bluetooth is offered by showConnectionTypeDialog only when an adapter was found,
                // so the adapter is non-null here; enable() returns before the radio is on, so
                // bluetoothEnableTask is posted 300 ms later.
                if (!main.bluetoothAdapter.isEnabled()) {
                    main.bluetoothAdapter.enable();
                    main.bluetoothEnableHandler.postDelayed(main.bluetoothEnableTask, 300);
                } else {
                    main.showBondedDevices();
                }
                break;
        }
    }

    @Override
    public final void attachBaseContext(final Context newBase) {
        final Resources resources = newBase.getResources();
        final Configuration configuration = resources.getConfiguration();
        configuration.fontScale = 1f;
        final Context context;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = newBase.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            context = newBase;
        }
        super.attachBaseContext(new ServiceContext(context));
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the WiFi settings panel opened by connectByType: if WiFi is now on, the
        // connection check runs after 100 ms, otherwise a toast and the status line report the
        // failure.
        if (requestCode == 2) { // Wifi
            if (wifiManager.isWifiEnabled()) {
                wifiCheckHandler.postDelayed(wifiCheckTask, 100);
            } else {
                if (!this.isFinishing()) {
                    Toast.makeText(this.getApplicationContext(), R.string.unable_to_start_wifi2, Toast.LENGTH_LONG).show();
                }
                statusText.setText(getResources().getString(R.string.unable_to_start_wifi));
            }
        } else if (requestCode == 399) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                final Uri uri = data.getData();
                // Persist the path chosen by the user
                preferences.edit().putString("log_file_uri", uri.toString()).apply();
                logDocument = DocumentFile.fromTreeUri(this, uri);
                // A persistable grant keeps the folder URI usable after the app restarts, which
                // saveLog needs because it parses the stored string again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                writePermissionGranted = true;
                // Saves the current log right away, so picking the folder completes the save that
                // prompted it.
                saveLog(resultsLog.toString());
            } else {
                writePermissionGranted = false;
                if (!this.isFinishing()) {
                    Toast.makeText(this.getApplicationContext(), R.string.write_permission_missing, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_main);
        // Installer name lookups mark a build as coming from one of the accepted sources, with
        // "ADB" also accepted; any other or empty name leaves installedFromStore false.
        if (Main.getInstallerPackage(getApplicationContext()).equals("com.google.market") || Main.getInstallerPackage(getApplicationContext()).equals("com.android.vending") || Main.getInstallerPackage(getApplicationContext()).equals("ADB")) {
            installedFromStore = true;
        }
        boolean emulator = false;
        final String fingerprint = Build.FINGERPRINT;
        // Build properties that match common emulator values mark the run as emulated; realDevice
        // is set only when none of the three checks match.
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")) {
            emulator = true;
        } else if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            emulator = true;
        } else if ("google_sdk".equals(Build.PRODUCT)) {
            emulator = true;
        }
        if (!emulator) {
            realDevice = true;
        }
        // Checks the debuggable flag of the installed build; notDebuggable is the third condition
        // that showBondedDevices requires.
        if ((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            notDebuggable = true;
        }
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null && !this.isFinishing()) {
            Toast.makeText(this.getApplicationContext(), R.string.problem_unable_to_find_bt, Toast.LENGTH_LONG).show();
            bluetoothMissing = true;
        }
        // Without the WiFi feature the manager is never fetched and wifiMissing removes the WiFi
        // choices from the connection dialog.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI) && !this.isFinishing()) {
            Toast.makeText(this.getApplicationContext(), R.string.problem_unable_to_find_wifi, Toast.LENGTH_LONG).show();
            wifiMissing = true;
        } else {
            wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
        }
        if (wifiManager == null && !this.isFinishing()) {
            Toast.makeText(this.getApplicationContext(), "mWifiManager NULL", Toast.LENGTH_LONG).show();
        }
        // Initialize the buttons with their listeners
        connectDisconnectButton = findViewById(R.id.conn_discon_btn);

        // The three buttons share ButtonClickListener and are told apart by selectors 0, 1 and 2.
        connectDisconnectButton.setOnClickListener(new ButtonClickListener(this, 0));

        rescanButton = findViewById(R.id.rescan_btn);
        rescanButton.setOnClickListener(new ButtonClickListener(this, 1));
        showResultsButton = findViewById(R.id.show_results_btn);
        showResultsButton.setOnClickListener(new ButtonClickListener(this, 2));
        // Colours are resolved once here; handleResponse uses ok, error and pps for result lines,
        // and showBondedDevices uses warning and transparent for the status line.
        errorColor = ContextCompat.getColor(getApplicationContext(), R.color.red_600);
        warningColor = ContextCompat.getColor(getApplicationContext(), R.color.yellow_A200);
        okColor = ContextCompat.getColor(getApplicationContext(), R.color.green_500);
        ppsColor = ContextCompat.getColor(getApplicationContext(), R.color.cyan_A200);
        transparentColor = ContextCompat.getColor(getApplicationContext(), R.color.transparent);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Use the toolbar as the action bar
        setActionBar(toolbar);
        // Each entry is a comma-separated record read by handleResponse: field 0 is the command
        // and field 2 the version label that picks the counter to update.
        initCommands = getResources().getStringArray(R.array.initCommands);
        // deviceIdCommand is sent after the reset reply; resetCommand starts each rescan and is
        // the only unversioned command whose reply handleResponse acts on.
        deviceIdCommand = "AT@1";
        resetCommand = "ATZ";
        // Rows of the results table, one for each version
        row0 = findViewById(R.id.row0);
        row1 = findViewById(R.id.row1);
        row2 = findViewById(R.id.row2);
        row3 = findViewById(R.id.row3);
        row4 = findViewById(R.id.row4);
        row5 = findViewById(R.id.row5);
        row6 = findViewById(R.id.row6);
        row7 = findViewById(R.id.row7);
        row8 = findViewById(R.id.row8);
        row9 = findViewById(R.id.row9);
        row10 = findViewById(R.id.row10);
        totalRow = findViewById(R.id.totaleRichieste);
        totalRequestsText = findViewById(R.id.totaleRichiesteTxt);
        // Version labels
        versionText10 = row0.findViewById(R.id.comandi);
        versionText11 = row1.findViewById(R.id.comandi);
        versionText12 = row2.findViewById(R.id.comandi);
        versionText13 = row3.findViewById(R.id.comandi);
        versionText13a = row4.findViewById(R.id.comandi);
        versionText14 = row5.findViewById(R.id.comandi);
        versionText14b = row6.findViewById(R.id.comandi);
        versionText20 = row7.findViewById(R.id.comandi);
        versionText21 = row8.findViewById(R.id.comandi);
        versionText22 = row9.findViewById(R.id.comandi);
        versionText23 = row10.findViewById(R.id.comandi);
        ppsOkText = row1.findViewById(R.id.atpps_ok);
        ppsKoText = row1.findViewById(R.id.atpps_ko);
        // Counters of the correct responses
        correctText10 = row0.findViewById(R.id.corretti);
        correctText11 = row1.findViewById(R.id.corretti);
        correctText12 = row2.findViewById(R.id.corretti);
        correctText13 = row3.findViewById(R.id.corretti);
        correctText13a = row4.findViewById(R.id.corretti);
        correctText14 = row5.findViewById(R.id.corretti);
        correctText14b = row6.findViewById(R.id.corretti);
        correctText20 = row7.findViewById(R.id.corretti);
        correctText21 = row8.findViewById(R.id.corretti);
        correctText22 = row9.findViewById(R.id.corretti);
        correctText23 = row10.findViewById(R.id.corretti);
        // Counters of the wrong responses
        errorText10 = row0.findViewById(R.id.errati);
        errorText11 = row1.findViewById(R.id.errati);
        errorText12 = row2.findViewById(R.id.errati);
        errorText13 = row3.findViewById(R.id.errati);
        errorText13a = row4.findViewById(R.id.errati);
        errorText14 = row5.findViewById(R.id.errati);
        errorText14b = row6.findViewById(R.id.errati);
        errorText20 = row7.findViewById(R.id.errati);
        errorText21 = row8.findViewById(R.id.errati);
        errorText22 = row9.findViewById(R.id.errati);
        errorText23 = row10.findViewById(R.id.errati);
        // Progress bars of the results
        resultProgress10 = row0.findViewById(R.id.resultsProgressbar);
        resultProgress11 = row1.findViewById(R.id.resultsProgressbar);
        resultProgress12 = row2.findViewById(R.id.resultsProgressbar);
        resultProgress13 = row3.findViewById(R.id.resultsProgressbar);
        resultProgress13a = row4.findViewById(R.id.resultsProgressbar);
        resultProgress14 = row5.findViewById(R.id.resultsProgressbar);
        resultProgress14b = row6.findViewById(R.id.resultsProgressbar);
        resultProgress20 = row7.findViewById(R.id.resultsProgressbar);
        resultProgress21 = row8.findViewById(R.id.resultsProgressbar);
        resultProgress22 = row9.findViewById(R.id.resultsProgressbar);
        resultProgress23 = row10.findViewById(R.id.resultsProgressbar);
        // Separators widths
        separator10 = findViewById(R.id.rowSeparator_10);
        separator11 = findViewById(R.id.rowSeparator_11);
        separator12 = findViewById(R.id.rowSeparator_12);
        separator13 = findViewById(R.id.rowSeparator_13);
        separator13a = findViewById(R.id.rowSeparator_13a);
        separator14 = findViewById(R.id.rowSeparator_14);
        separator14b = findViewById(R.id.rowSeparator_14b);
        separator20 = findViewById(R.id.rowSeparator_20);
        separator21 = findViewById(R.id.rowSeparator_21);
        separator22 = findViewById(R.id.rowSeparator_22);
        separator23 = findViewById(R.id.rowSeparator_23);
        // These labels are the same strings handleResponse switches on, so field 2 of initCommands
        // has to use exactly these values to be counted.
        versionText10.setText("1.0");
        versionText11.setText("1.1");
        versionText12.setText("1.2");
        versionText13.setText("1.3");
        versionText13a.setText("1.3a");
        versionText14.setText("1.4");
        versionText14b.setText("1.4b");
        versionText20.setText("2.0");
        versionText21.setText("2.1");
        versionText22.setText("2.2");
        versionText23.setText("2.3");
        totalProgressBar = totalRow.findViewById(R.id.totalProgressBar);
        statusText = findViewById(R.id.statusTxt);
        declarationText = findViewById(R.id.declarationTxt);
        // Count the commands of the scan
        totalCommands = 0;
        for (int i = 0; i < initCommands.length - 1; i++) {
            totalCommands++;
        }
        totalProgressBar.setMax(totalCommands);
        final String totalRequestsString = getResources().getString(R.string.sent) + ":\n" + "0" + "/" + totalCommands;
        totalRequestsText.setText(totalRequestsString);
        statusText.setText(getResources().getString(R.string.unconnected));
        // Allow any operation on the main thread
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int primaryColor = ContextCompat.getColor(this, R.color.black);
            getWindow().setNavigationBarColor(primaryColor);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // From Android 11 (R) the log goes to a user-picked folder restored from preferences;
        // older versions use a fixed folder under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final String fileName = preferences.getString("log_file_uri", "0");
            if (!fileName.equals("0")) {
                logDocument = DocumentFile.fromTreeUri(this, Uri.parse(fileName));
            }
        } else {
            logDirectory = new File(Environment.getExternalStorageDirectory() + "/ELM327_Identifier_log");
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu items are kept so the scan, disconnect and reset paths can enable, disable and
        // retitle them alongside the matching buttons.
        connectMenuItem = menu.findItem(R.id.menu_conn_discon);
        rescanMenuItem = menu.findItem(R.id.menu_rescan);
        resultsMenuItem = menu.findItem(R.id.menu_results);
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Remove the pending tasks and stop the connections
        resetHandler.removeCallbacks(resetTask);
        receiveHandler.removeCallbacks(receiveTimeoutTask);
        if (bluetoothClient != null) {
            bluetoothClient.stop();
        }
        if (wifiClient != null) {
            wifiClient.stop();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_conn_discon:
                // The menu item title decides the action: it reads connect2 while disconnected,
                // because resetConnectionState and the unknown-device path set it back to that
                // text.
                if (item.getTitle().toString().equals(getResources().getString(R.string.connect2))) {
                    // Ask the type of connection to launch
                    showConnectionTypeDialog();
                } else {
                    // Disconnecting stops the links, clears all counters and disables rescan and
                    // results until a new scan completes.
                    resetConnectionState();
                    resetResults();
                    rescanButton.setEnabled(false);
                    rescanMenuItem.setEnabled(false);
                    resultsMenuItem.setEnabled(false);
                }
                return true;
            case R.id.menu_rescan:
                // A rescan clears the table and sends resetCommand, whose reply in handleResponse
                // writes a new log header and restarts the command chain.
                statusText.setText(getResources().getString(R.string.connected_to, deviceName) + getResources().getString(R.string.scan_running));
                resetResults();
                rescanButton.setEnabled(false);
                rescanMenuItem.setEnabled(false);
                resultsMenuItem.setEnabled(false);
                sendCommand(resetCommand);
                return true;
            case R.id.menu_results:
                // Shows the coloured results collected so far, which can be partial while a scan
                // is still running.
                showResultsDialog(resultsSpannable);
                return true;
            case R.id.menu_quit:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();

    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 196: // Bluetooth
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    bluetoothPermissionGranted = true;
                } else {
                    bluetoothPermissionGranted = false;
                    if (!this.isFinishing()) {
                        Toast.makeText(this.getApplicationContext(), R.string.bt_permission_missing, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 197: // Write
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    writePermissionGranted = true;
                    saveLog(resultsLog.toString());
                } else {
                    writePermissionGranted = false;
                    if (!this.isFinishing()) {
                        Toast.makeText(this.getApplicationContext(), R.string.write_permission_missing, Toast.LENGTH_LONG).show();
                    }
                }
        }
    }

    @Override
    public final synchronized void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Writes logLines to a new numbered file "ELM327_Identifier_log<i>.txt". From Android 11 (R)
     * it creates the file as a document in the stored tree folder; older versions use a File in
     * logDirectory. Nothing is written unless writePermissionGranted is true, and each outcome
     * ends in a saved or not-saved toast.
     */
    public final void saveLog(final String logLines) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final String fileName = preferences.getString("log_file_uri", "0");
            DocumentFile treeDocument;
            DocumentFile logFile;
            // "0" is the default of the "log_file_uri" preference and means that no folder has
            // been picked yet.
            if (!fileName.equals("0")) {
                final Uri treeUri = Uri.parse(fileName);
                treeDocument = DocumentFile.fromTreeUri(this, treeUri);
                logFile = null;
                // Look for the first free log file name and create that file
                for (int i = 0; i < 1000; i++) {
                    final DocumentFile folder = DocumentFile.fromTreeUri(this, treeUri);
                    final String displayName = "ELM327_Identifier_log" + i + ".txt";
                    final Context folderContext = folder.context;
                    final ContentResolver resolver = folderContext.getContentResolver();
                    final Uri folderUri = folder.uri;
                    final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, DocumentsContract.getDocumentId(folderUri));
                    final ArrayList<Uri> children = new ArrayList<>();
                    Cursor cursor = null;
                    try {
                        cursor = resolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
                        // A failed query stops the listing, so names not yet read count as free
                        // and may be chosen even if they exist.
                        while (cursor.moveToNext()) {
                            final String documentId = cursor.getString(0);
                            children.add(DocumentsContract.buildDocumentUriUsingTree(folder.uri, documentId));
                        }
                    } catch (final Exception e) {
                        // The listing ends where the query failed
                    } finally {
                        DocumentsContractApi19.closeQuietly(cursor);
                    }
                    final Uri[] childUris = children.toArray(new Uri[children.size()]);
                    final int count = childUris.length;
                    final DocumentFile[] childDocuments = new DocumentFile[count];
                    for (int j = 0; j < childUris.length; j++) {
                        childDocuments[j] = new DocumentFile(folder, folderContext, childUris[j]);
                    }
                    logFile = null;
                    for (int j = 0; j < count; j++) {
                        if (displayName.equals(DocumentsContractApi19.queryForString(childDocuments[j].context, childDocuments[j].uri, "_display_name"))) {
                            logFile = childDocuments[j];
                            break;
                        }
                    }
                    if (logFile == null) {
                        Context context;
                        Uri treeDocumentUri;
                        try {
                            context = treeDocument.context;
                            treeDocumentUri = treeDocument.uri;
                        } catch (final NullPointerException e) {
                            e.printStackTrace();
                            return;
                        }
                        Uri createdUri = null;
                        try {
                            createdUri = DocumentsContract.createDocument(context.getContentResolver(), treeDocumentUri, "text/plain", displayName);
                        } catch (final Exception e) {
                            // Ignored, the file is not created
                        }
                        // A failed create ends the search with no file, and the check below
                        // returns without writing or showing a toast.
                        if (createdUri == null) {
                            logFile = null;
                            break;
                        }
                        try {
                            logFile = new DocumentFile(treeDocument, context, createdUri);
                            break;
                        } catch (final NullPointerException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Stop when the log file could not be created or does not exist
                if (logFile == null) {
                    return;
                }
                final Context fileContext = logFile.context;
                final Uri fileUri = logFile.uri;
                final ContentResolver fileResolver = fileContext.getContentResolver();
                Cursor cursor = null;
                boolean exists;
                // Queries the chosen document again and returns when it yields no row, so no write
                // is attempted on a file that cannot be found.
                try {
                    cursor = fileResolver.query(fileUri, new String[]{"document_id"}, null, null, null);
                    exists = cursor.getCount() > 0;
                } catch (final Exception e) {
                    exists = false;
                } finally {
                    DocumentsContractApi19.closeQuietly(cursor);
                }
                if (!exists) {
                    return;
                }
            } else {
                // Without a stored folder there is no target document, and the write below cannot
                // open a stream.
                logFile = null;
                treeDocument = null;
            }
            boolean writeDone = false;
            if (writePermissionGranted) {
                if (!logLines.equals("")) {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        final byte[] bytes = logLines.getBytes();
                        try {
                            // Mode "wa" opens the document for writing in append mode; since the
                            // file was just created, it ends up holding only these lines.
                            try (final OutputStream out = getContentResolver().openOutputStream(logFile.uri, "wa")) {
                                out.write(bytes);
                                out.flush();
                            }
                            writeDone = true;
                        } catch (final IOException e) {
                            e.printStackTrace();
                        } catch (final NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    writeDone = true;
                }
            }
            if (writeDone) {
                if (!this.isFinishing()) {
                    // The saved toast names the display name of the picked folder, not the file.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.log_file_saved_to_internal_sd, DocumentsContractApi19.queryForString(treeDocument.context, treeDocument.uri, "_display_name")), Toast.LENGTH_LONG).show();
                }
            } else {
                if (!this.isFinishing()) {
                    Toast.makeText(this.getApplicationContext(), R.string.log_file_not_saved, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            boolean writeDone = false;
            if (writePermissionGranted) {
                if (!logLines.equals("")) {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // The folder is created on first use; if mkdirs fails, the later
                        // createNewFile throws and the IOException leads to the not-saved toast.
                        if (!logDirectory.exists()) {
                            logDirectory.mkdirs();
                        }
                        try {
                            // Look for the first free log file name
                            logFile = null;
                            int i = 0;
                            // Finds the first missing number, e.g. log0 and log1 present gives
                            // log2; if 0 to 999 all exist, the loop ends pointing at log999, which
                            // the stream below overwrites.
                            while (i < 1000) {
                                logFile = new File(logDirectory + "/ELM327_Identifier_log" + i + ".txt");
                                if (logFile.exists()) {
                                    i++;
                                } else {
                                    break;
                                }
                            }
                            logFile.createNewFile();
                            // FileOutputStream without append replaces any previous content of the
                            // file.
                            try (final FileOutputStream fileOutputStream = new FileOutputStream(logFile)) {
                                final byte[] bytes = logLines.getBytes();
                                fileOutputStream.write(bytes);
                                fileOutputStream.flush();
                            }
                            writeDone = true;
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (writeDone) {
                if (!this.isFinishing()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.log_file_saved_to_internal_sd, "ELM327_Identifier_log"), Toast.LENGTH_LONG).show();
                }
            } else {
                if (!this.isFinishing()) {
                    Toast.makeText(this.getApplicationContext(), R.string.log_file_not_saved, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Offers only the connection types that are available; with neither Bluetooth nor WiFi it
     * shows a toast and returns without a dialog. A chosen item goes to DialogClickListener with
     * selector 4.
     */
    public final void showConnectionTypeDialog() {
        // Build the dialog asking the user for the type of connection
        final ButtonDialog.Builder builder = new ButtonDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_connection_type));
        final DialogParams params = builder.params;
        params.neutralButtonText = getResources().getString(R.string.cancel);
        params.neutralButtonListener = null;
        final CharSequence[] types;
        if (!bluetoothMissing && !wifiMissing) {
            types = connectionTypesAll;
        } else {
            if (bluetoothMissing && !wifiMissing) {
                types = connectionTypesWifi;
            } else if (!bluetoothMissing && wifiMissing) {
                types = connectionTypesBluetooth;
            } else {
                if (!this.isFinishing()) {
                    Toast.makeText(this.getApplicationContext(), R.string.bt_wifi_missing, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
        params.items = types;
        params.itemListener = new DialogClickListener(this, 4);
        // Create it and show it
        builder.create().show();
    }

    /**
     * Evaluates the response to the current command, updates the counters and sends the next command
     * @param deviceResponseRaw The response as received
     * @param deviceResponse The normalized response
     */
    public final synchronized void handleResponse(final String deviceResponseRaw, final String deviceResponse) {
        // Escapes CR and LF as the two-character texts \r and \n so each raw reply fits on one
        // tab-separated log line.
        final String deviceResponseReadable = deviceResponseRaw.replace("\r", "\\r").replace("\n", "\\n");
        // Find the current command, the next one and the version it belongs to
        String nextCommand = "";
        String currentVersion = "";
        // Finds the entry whose field 0 equals currentCommand and takes field 0 of the following
        // entry as the next command and field 2 of the current one as its version; e.g.
        // "CMD1,x,1.0" followed by "CMD2,x,1.1" gives next CMD2 and version 1.0. A command missing
        // from the list leaves both empty.
        for (int i = 0; i < initCommands.length; i++) {
            if (initCommands[i].split(",", -1)[0].equals(currentCommand)) {
                nextCommand = initCommands[i + 1].split(",", -1)[0];
                currentVersion = initCommands[i].split(",", -1)[2];
                break;
            }
        }
        // Evaluate the response
        boolean response = false;
        // Commands that start with ATI, except ATI itself, need a specific answer: ATIGN must
        // contain ON or OFF, ATIA must contain N or Y, and the rest must contain OK.
        if (currentCommand.startsWith("ATI") && !currentCommand.equals("ATI")) {
            switch (currentCommand) {
                case "ATIGN":
                    if (deviceResponse.contains("ON") || deviceResponse.contains("OFF")) {
                        response = true;
                    }
                    break;
                case "ATIA":
                    if (deviceResponse.contains("N") || deviceResponse.contains("Y")) {
                        response = true;
                    }
                    break;
                default:
                    if (deviceResponse.contains("OK")) {
                        response = true;
                    }
                    break;
            }
        } else {
            // Every other command counts as accepted unless the normalized reply contains '?',
            // e.g. "?" is rejected while "OK" or "410C" is accepted.
            if (!deviceResponse.contains("?")) {
                response = true;
            }
        }
        // Only commands found in initCommands carry a version; an empty version sends control to
        // the reset handling at the end of the method.
        if (!currentVersion.equals("")) {
            // Update the counters
            if (!response) {
                switch (currentVersion) {
                    case "1.0":
                        errorCount10++;
                        errorText10.setText(String.valueOf(errorCount10));
                        break;
                    case "1.1":
                        errorCount11++;
                        errorText11.setText(String.valueOf(errorCount11));
                        break;
                    case "1.2":
                        errorCount12++;
                        errorText12.setText(String.valueOf(errorCount12));
                        break;
                    case "1.3":
                        errorCount13++;
                        errorText13.setText(String.valueOf(errorCount13));
                        break;
                    case "1.3a":
                        errorCount13a++;
                        errorText13a.setText(String.valueOf(errorCount13a));
                        break;
                    case "1.4":
                        errorCount14++;
                        errorText14.setText(String.valueOf(errorCount14));
                        break;
                    case "1.4b":
                        errorCount14b++;
                        errorText14b.setText(String.valueOf(errorCount14b));
                        break;
                    case "2.0":
                        errorCount20++;
                        errorText20.setText(String.valueOf(errorCount20));
                        break;
                    case "2.1":
                        errorCount21++;
                        errorText21.setText(String.valueOf(errorCount21));
                        break;
                    case "2.2":
                        errorCount22++;
                        errorText22.setText(String.valueOf(errorCount22));
                        break;
                    case "2.3":
                        errorCount23++;
                        errorText23.setText(String.valueOf(errorCount23));
                        break;
                }
            } else {
                switch (currentVersion) {
                    case "1.0":
                        correctCount10++;
                        correctText10.setText(String.valueOf(correctCount10));
                        break;
                    case "1.1":
                        correctCount11++;
                        correctText11.setText(String.valueOf(correctCount11));
                        break;
                    case "1.2":
                        correctCount12++;
                        correctText12.setText(String.valueOf(correctCount12));
                        break;
                    case "1.3":
                        correctCount13++;
                        correctText13.setText(String.valueOf(correctCount13));
                        break;
                    case "1.3a":
                        correctCount13a++;
                        correctText13a.setText(String.valueOf(correctCount13a));
                        break;
                    case "1.4":
                        correctCount14++;
                        correctText14.setText(String.valueOf(correctCount14));
                        break;
                    case "1.4b":
                        correctCount14b++;
                        correctText14b.setText(String.valueOf(correctCount14b));
                        break;
                    case "2.0":
                        correctCount20++;
                        correctText20.setText(String.valueOf(correctCount20));
                        break;
                    case "2.1":
                        correctCount21++;
                        correctText21.setText(String.valueOf(correctCount21));
                        break;
                    case "2.2":
                        correctCount22++;
                        correctText22.setText(String.valueOf(correctCount22));
                        break;
                    case "2.3":
                        correctCount23++;
                        correctText23.setText(String.valueOf(correctCount23));
                        break;
                }
            }
            // An accepted ATPPS adds two parts: a green result line and its raw listing, with the
            // echo and final prompt removed and each line tab-indented, in the PPS colour.
            if (currentCommand.equals("ATPPS") && response) {
                lastLine = currentCommand + " - " + currentVersion + " - " + response + System.getProperty("line.separator");
                final SpannableString spannableString = new SpannableString(lastLine);
                spannableString.setSpan(new ForegroundColorSpan(okColor), 0, lastLine.length(), 0);
                resultsSpannable.append(spannableString);
                lastLine = currentCommand + "\t" + currentVersion + "\t" + response + System.getProperty("line.separator");
                resultsLog.append(lastLine);
                lastLine = deviceResponseRaw.replace("\r\n\r\n>", "").replace("ATPPS\r\n", "\t").replace("\r\n", "\r\n\t") + System.getProperty("line.separator");
                final SpannableString spannableString2 = new SpannableString(lastLine);
                spannableString2.setSpan(new ForegroundColorSpan(ppsColor), 0, lastLine.length(), 0);
                resultsSpannable.append(spannableString2);
                resultsLog.append(lastLine);
                ppsOkText.setText("PPS OK");
                ppsKoText.setText("");
            } else if (!currentCommand.equals("ATPPS") || response) {
                lastLine = currentCommand + " - " + currentVersion + " - " + response + " - " + deviceResponse + System.getProperty("line.separator");
                final SpannableString spannableString = new SpannableString(lastLine);
                final int color = response ? okColor : errorColor;
                spannableString.setSpan(new ForegroundColorSpan(color), 0, lastLine.length(), 0);
                resultsSpannable.append(spannableString);
                lastLine = currentCommand + "\t" + currentVersion + "\t" + response + "\t" + deviceResponseReadable + "\t" + System.getProperty("line.separator");
                resultsLog.append(lastLine);
            } else {
                ppsOkText.setText("");
                ppsKoText.setText("PPS KO");
            }
            // Each bar gets the answered count as both maximum and progress and the correct count
            // as secondary progress; e.g. 3 correct and 1 error give max 4, progress 4 and
            // secondary 3.
            switch (currentVersion) {
                case "1.0":
                    resultProgress10.setProgress(0);
                    resultProgress10.setMax(errorCount10 + correctCount10);
                    resultProgress10.setProgress(errorCount10 + correctCount10);
                    resultProgress10.setSecondaryProgress(correctCount10);
                    break;
                case "1.1":
                    resultProgress11.setProgress(0);
                    resultProgress11.setMax(errorCount11 + correctCount11);
                    resultProgress11.setProgress(errorCount11 + correctCount11);
                    resultProgress11.setSecondaryProgress(correctCount11);
                    break;
                case "1.2":
                    resultProgress12.setProgress(0);
                    resultProgress12.setMax(errorCount12 + correctCount12);
                    resultProgress12.setProgress(errorCount12 + correctCount12);
                    resultProgress12.setSecondaryProgress(correctCount12);
                    break;
                case "1.3":
                    resultProgress13.setProgress(0);
                    resultProgress13.setMax(errorCount13 + correctCount13);
                    resultProgress13.setProgress(errorCount13 + correctCount13);
                    resultProgress13.setSecondaryProgress(correctCount13);
                    break;
                case "1.3a":
                    resultProgress13a.setProgress(0);
                    resultProgress13a.setMax(errorCount13a + correctCount13a);
                    resultProgress13a.setProgress(errorCount13a + correctCount13a);
                    resultProgress13a.setSecondaryProgress(correctCount13a);
                    break;
                case "1.4":
                    resultProgress14.setProgress(0);
                    resultProgress14.setMax(errorCount14 + correctCount14);
                    resultProgress14.setProgress(errorCount14 + correctCount14);
                    resultProgress14.setSecondaryProgress(correctCount14);
                    break;
                case "1.4b":
                    resultProgress14b.setProgress(0);
                    resultProgress14b.setMax(errorCount14b + correctCount14b);
                    resultProgress14b.setProgress(errorCount14b + correctCount14b);
                    resultProgress14b.setSecondaryProgress(correctCount14b);
                    break;
                case "2.0":
                    resultProgress20.setProgress(0);
                    resultProgress20.setMax(errorCount20 + correctCount20);
                    resultProgress20.setProgress(errorCount20 + correctCount20);
                    resultProgress20.setSecondaryProgress(correctCount20);
                    break;
                case "2.1":
                    resultProgress21.setProgress(0);
                    resultProgress21.setMax(errorCount21 + correctCount21);
                    resultProgress21.setProgress(errorCount21 + correctCount21);
                    resultProgress21.setSecondaryProgress(correctCount21);
                    break;
                case "2.2":
                    resultProgress22.setProgress(0);
                    resultProgress22.setMax(errorCount22 + correctCount22);
                    resultProgress22.setProgress(errorCount22 + correctCount22);
                    resultProgress22.setSecondaryProgress(correctCount22);
                    break;
                case "2.3":
                    resultProgress23.setProgress(0);
                    resultProgress23.setMax(errorCount23 + correctCount23);
                    resultProgress23.setProgress(errorCount23 + correctCount23);
                    resultProgress23.setSecondaryProgress(correctCount23);
                    break;
            }
            // Counts a command once even if the same command appears in consecutive entries, e.g.
            // the sequence A, A, B raises sentCount twice.
            if (!previousCommand.equals(currentCommand)) {
                sentCount++;
                previousCommand = currentCommand;
                totalRequestsText.setText(getResources().getString(R.string.sent) + ":\n" + sentCount + "/" + totalCommands);
                totalProgressBar.setProgress(sentCount);
            }
            // The next command goes out whatever the result; an empty next command is ignored by
            // sendCommand, which halts the chain.
            sendCommand(nextCommand);
        } else {
            // Among unversioned replies only the one to resetCommand is acted on; the reply to
            // deviceIdCommand comes back through this method and continues the chain only if that
            // command is found among initCommands.
            if (currentCommand.equals(resetCommand)) {
                // A raw reply ending in "TIMEOUT?>" is treated as an unknown device: the Bluetooth
                // link stops, the controls return to the disconnected state and the table is
                // cleared.
                if (deviceResponseRaw.endsWith("TIMEOUT?>")) {
                    if (!this.isFinishing()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.unknown_device), Toast.LENGTH_LONG).show();
                    }
                    if (bluetoothClient != null) {
                        bluetoothClient.stop();
                    }
                    connectDisconnectButton.setText(getResources().getString(R.string.connect));
                    connectMenuItem.setTitle(getResources().getString(R.string.connect2));
                    rescanButton.setEnabled(false);
                    rescanMenuItem.setEnabled(false);
                    resultsMenuItem.setEnabled(false);
                    statusText.setText(getResources().getString(R.string.unconnected));
                    resetResults();
                } else {
                    // The reset response holds the version declared by the device
                    final String declaration = deviceResponseRaw.replace("ATZ", "").replace(">", "").trim();
                    declarationText.setText("<" + deviceName + "> " + getResources().getString(R.string.says_i_m_an, declaration));
                    showVersionRow(declaration);
                    // Both result buffers are cleared here, so every scan started by a reset gets
                    // its own header and results.
                    resultsSpannable.clear();
                    resultsLog.setLength(0);
                    // The date uses the default locale and time zone of the device.
                    final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    resultsLog.append("ELM327 Identifier " + "1.17.19");
                    resultsLog.append(System.getProperty("line.separator"));
                    resultsLog.append(getResources().getString(R.string.scan_date) + "=" + date);
                    resultsLog.append(System.getProperty("line.separator"));
                    resultsLog.append(getResources().getString(R.string.device_name) + "=" + deviceName);
                    resultsLog.append(System.getProperty("line.separator"));
                    resultsLog.append(getResources().getString(R.string.device_version_declared) + "=" + declaration);
                    resultsLog.append(System.getProperty("line.separator"));
                    resultsLog.append(System.getProperty("line.separator"));
                    resultsLog.append(getResources().getString(R.string.command) + "\t" + getResources().getString(R.string.version) + "\t" + getResources().getString(R.string.result) + "\t" + getResources().getString(R.string.resultRaw) + System.getProperty("line.separator"));
                    // deviceIdCommand is sent before any entry of initCommands; its reply is what
                    // moves the chain on, if it is found in that list.
                    sendCommand(deviceIdCommand);
                }
            }
        }
    }

    /**
     * Send a command to the device.
     *
     * @param message A string of text to send to the device, or the marker of the end of the scan
     */
    public final void sendCommand(final String message) {
        // A command containing ENDSTRING is never sent; it ends the scan and re-enables rescan,
        // the results menu and the results button.
        if (message.contains("ENDSTRING")) {
            // The scan has ended
            statusText.setText(getResources().getString(R.string.connected_to, deviceName) + getResources().getString(R.string.scan_completed));
            // and the rescan button can be reactivated
            rescanButton.setEnabled(true);
            rescanMenuItem.setEnabled(true);
            resultsMenuItem.setEnabled(true);
            showResultsButton.setEnabled(true);
        } else if (!message.equals("")) {
            // A new Handler binds to the looper of the calling thread, and SendCommandTask with
            // selector 4 runs after commandDelayMs, i.e. 50 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new SendCommandTask(this, 4, message), commandDelayMs);
        }
    }

    /**
     * Shows the paired devices to choose from, or an error code when the checks fail
     */
    public final void showBondedDevices() {
        // Lists paired devices only when all three onCreate checks passed; otherwise an error code
        // is shown instead of the device list.
        if (installedFromStore && realDevice && notDebuggable) {
            // Get a set of currently paired devices
            final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // If there are paired devices, show them in a dialog
            if (pairedDevices.size() > 0) {
                final PairedDevicesDialog dialog = new PairedDevicesDialog();
                dialog.adapter = new PairedDevicesAdapter(this, pairedDevices);
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
                final FragmentManager fragmentManager = getFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Any previous fragment tagged "dialog" is removed in the same transaction, so
                // repeated calls do not stack device dialogs.
                final Fragment previous = fragmentManager.findFragmentByTag("dialog");
                if (previous != null) {
                    transaction.remove(previous);
                }
                transaction.addToBackStack(null);
                dialog.show(transaction, "dialog");
            } else {
                statusText.setBackgroundColor(transparentColor);
                statusText.setText(getResources().getString(R.string.no_device_paired));
                if (!this.isFinishing()) {
                    Toast.makeText(this.getApplicationContext(), R.string.no_device_paired2, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // The code adds up the failed checks: 2 for an unaccepted installer, 4 for an emulator
            // and 8 for a debuggable build, e.g. a sideloaded debuggable build on an emulator
            // shows 14, while 0 never appears because this branch runs only when a check failed.
            int code = 2;
            if (!installedFromStore) {
                // The long-click listener on the status line is attached only for the installer
                // failure.
                statusText.setOnLongClickListener(new SourceLongClickListener(this));
            } else {
                code = 0;
            }
            if (!realDevice) {
                code += 4;
            }
            if (!notDebuggable) {
                code += 8;
            }
            statusText.setText(getResources().getString(R.string.general_error) + "(" + code + ")");
            statusText.setBackgroundColor(warningColor);
        }
    }

    /**
     * Connects to the paired device chosen in PairedDevicesDialog
     * @param device The chosen device
     */
    @Override
    public final void onDeviceSelected(final BluetoothDevice device) {
        // The name is kept for the status line and the log header; the client is created once and
        // reused for later connections.
        deviceName = device.getName();
        if (bluetoothClient == null) {
            bluetoothClient = new BluetoothService(bluetoothConnectionHandler);
        }
        bluetoothClient.connect(device);
    }

    /**
     * Checks whether the WiFi is connected or not.
     *
     * @return True if connected, False if disconnected
     */
    public final boolean isWifiConnected() {
        // Returns false whenever WiFi is off. From Android 10 (Q) it needs a network with WiFi
        // transport that also reports internet capability; older versions accept any network id
        // other than -1.
        if (wifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    final Network[] networks = connectivityManager.getAllNetworks();
                    for (final Network network : networks) {
                        final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities == null) {
                            continue;
                        }
                        boolean wifiCapabilities;
                        wifiCapabilities = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        if (!wifiCapabilities || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            continue;
                        }
                        return true;
                    }
                }
            } else {
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return wifiInfo.getNetworkId() != -1;
            }
        }
        return false;
    }

    /**
     * Shows the results of the scan in a dialog, with the option to save them.
     *
     * @param textToShow The results to show
     */
    public final void showResultsDialog(final SpannableStringBuilder textToShow) {
        // Shows the coloured results in an inflated view; the close and save buttons go to
        // DialogClickListener with selectors 0 and 1.
        final View container = this.getLayoutInflater().inflate(R.layout.results_dialog, null);
        final TextView resultsText = container.findViewById(R.id.results_text);
        resultsText.setText(textToShow, TextView.BufferType.SPANNABLE);
        final ButtonDialog.Builder builder = new ButtonDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.command) + " - " + getResources().getString(R.string.version) + " - " + getResources().getString(R.string.result) + " - " + getResources().getString(R.string.resultRaw));
        final DialogParams params = builder.params;
        params.view = container;
        params.cancelable = true;
        params.neutralButtonText = this.getResources().getString(R.string.close);
        params.neutralButtonListener = new DialogClickListener(this, 0);
        params.positiveButtonText = this.getResources().getString(R.string.save);
        params.positiveButtonListener = new DialogClickListener(this, 1);
        // Create it and show it
        builder.create().show();
    }

    /**
     * Stops both links and disables connect until resetTask runs 2000 ms later. Clearing
     * currentCommand makes any late reply match no entry and differ from resetCommand, so
     * handleResponse ignores it.
     */
    public final void resetConnectionState() {
        if (bluetoothClient != null) {
            bluetoothClient.stop();
        }
        if (wifiClient != null) {
            wifiClient.stop();
        }
        statusText.setText(getResources().getString(R.string.unconnected));
        connectDisconnectButton.setEnabled(false);
        connectDisconnectButton.setText(getResources().getString(R.string.connect));
        connectMenuItem.setEnabled(false);
        connectMenuItem.setTitle(getResources().getString(R.string.connect2));
        showResultsButton.setEnabled(false);
        resetHandler.postDelayed(resetTask, 2000);
        responsePending = false;
        currentCommand = "";
    }

    /**
     * Clears counters, labels, bars and the declaration; the bar maxima stay as they were until
     * handleResponse sets them again.
     */
    public final void resetResults() {
        // Reset all views and related variables
        correctCount10 = correctCount11 = correctCount12 = correctCount13 = correctCount13a = correctCount14 = correctCount14b = correctCount20 = correctCount21 = correctCount22 = correctCount23 = 0;
        errorCount10 = errorCount11 = errorCount12 = errorCount13 = errorCount13a = errorCount14 = errorCount14b = errorCount20 = errorCount21 = errorCount22 = errorCount23 = 0;
        sentCount = 0;
        ppsOkText.setText("");
        ppsKoText.setText("");
        correctText10.setText("0");
        correctText11.setText("0");
        correctText12.setText("0");
        correctText13.setText("0");
        correctText13a.setText("0");
        correctText14.setText("0");
        correctText14b.setText("0");
        correctText20.setText("0");
        correctText21.setText("0");
        correctText22.setText("0");
        correctText23.setText("0");
        errorText10.setText("0");
        errorText11.setText("0");
        errorText12.setText("0");
        errorText13.setText("0");
        errorText13a.setText("0");
        errorText14.setText("0");
        errorText14b.setText("0");
        errorText20.setText("0");
        errorText21.setText("0");
        errorText22.setText("0");
        errorText23.setText("0");
        totalRequestsText.setText(getResources().getString(R.string.sent) + ":" + "\n" + 0 + "/" + totalCommands);
        declarationText.setText("");
        // Reset the progress bars
        resultProgress10.setProgress(0);
        resultProgress11.setProgress(0);
        resultProgress12.setProgress(0);
        resultProgress13.setProgress(0);
        resultProgress13a.setProgress(0);
        resultProgress14.setProgress(0);
        resultProgress14b.setProgress(0);
        resultProgress20.setProgress(0);
        resultProgress21.setProgress(0);
        resultProgress22.setProgress(0);
        resultProgress23.setProgress(0);
        resultProgress10.setSecondaryProgress(0);
        resultProgress11.setSecondaryProgress(0);
        resultProgress12.setSecondaryProgress(0);
        resultProgress13.setSecondaryProgress(0);
        resultProgress13a.setSecondaryProgress(0);
        resultProgress14.setSecondaryProgress(0);
        resultProgress14b.setSecondaryProgress(0);
        resultProgress20.setSecondaryProgress(0);
        resultProgress21.setSecondaryProgress(0);
        resultProgress22.setSecondaryProgress(0);
        resultProgress23.setSecondaryProgress(0);
        totalProgressBar.setProgress(0);
        // Reset the version separators
        separator10.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator11.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator12.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator13.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator13a.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator14.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator14b.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator20.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator21.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator22.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
        separator23.setLayoutParams(new TableRow.LayoutParams(0, 0, 0f));
    }

    /**
     * Highlights the separator of the version declared by the device
     * @param versionName The declared version
     */
    public final void showVersionRow(final String versionName) {
        // Gives one separator a weight of 0.2 while the others stay collapsed; only the first
        // matching branch applies.
        final TableLayout.LayoutParams params = new TableLayout.LayoutParams(0, 0, 0.2f);
        if (versionName.contains("1.0")) {
            separator10.setLayoutParams(params);
        } else if (versionName.contains("1.1")) {
            separator11.setLayoutParams(params);
        } else if (versionName.contains("1.2")) {
            separator12.setLayoutParams(params);
        } else if (versionName.contains("1.3a")) {
            separator13a.setLayoutParams(params);
        } else if (versionName.contains("1.3")) {
            separator13.setLayoutParams(params);
        } else if (versionName.contains("1.4b") || versionName.contains("1.5")) {
            separator14b.setLayoutParams(params);
        } else if (versionName.contains("1.4")) {
            separator14.setLayoutParams(params);
        } else if (versionName.contains("2.0")) {
            separator20.setLayoutParams(params);
        } else if (versionName.contains("2.1")) {
            separator21.setLayoutParams(params);
        } else if (versionName.contains("2.2")) {
            separator22.setLayoutParams(params);
        } else if (versionName.contains("2.3")) {
            separator23.setLayoutParams(params);
        }
    }
}
