/*
 * Handles clicks in the activity's dialogs. The save-log variant checks for write access and then
 * saves the results log. On Android 11 and later this means a persisted document grant whose
 * provider flags allow writing; earlier versions need the storage runtime permission. The
 * directory dialog it builds uses two more instances of this class for its buttons, one opening
 * the system folder picker and one recording a refusal. The connection-type variant reads the
 * picked label, sets the transport flag and address fields on Main, and calls Main.connectByType.
 * The custom Wi-Fi case instead opens a dialog with address and port fields.
 */
package app.obd.bluetooth;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendeno.elm327identifier.Main;
import com.zendeno.elm327identifier.R;

import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.DocumentsContractApi19;

import dialogs.ButtonDialog;
import dialogs.DialogParams;
import permissions.PermissionUtil;

/**
 * Variants: 0 does nothing, 1 saves the log, 2 and 3 are OK and Cancel of the directory dialog,
 * and any other value treats pos as an index into the connection types the dialog shows.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final Main activity;

    public DialogClickListener(Main activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int pos) {
        switch (variant) {
            case 0:
                break;
            case 1:// save the log, asking for write access first if needed
                // This stays false unless the stored log document is still granted to the app and
                // is writable.
                Boolean flag = false;
                ContentResolver contentResolver;
                Cursor cursor = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Scoped Storage, Build.VERSION.SDK_INT is 30 and higher
                    DocumentFile logDocument = Main.logDocument;
                    // With no stored document, the check is skipped and the saved permission flag
                    // alone decides whether the folder dialog appears.
                    if (logDocument != null) {
                        Context context = logDocument.context;
                        Uri uri = logDocument.uri;
                        // A write grant on the URI is required first. Without it the flag stays
                        // false and the user is asked to pick a folder again.
                        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                            String mimeType = DocumentsContractApi19.queryForString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE);
                            int flags = 0;
                            contentResolver = context.getContentResolver();
                            try {
                                // Any exception, or an empty cursor, leaves flags at 0, which
                                // fails every writable test below.
                                cursor = contentResolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null);
                                if (cursor.moveToFirst()) {
                                    if (!cursor.isNull(0)) {
                                        flags = (int) cursor.getLong(0);
                                    }
                                }
                            } catch (Exception ignored) {
                            } finally {
                                DocumentsContractApi19.closeQuietly(cursor);
                            }
                            // No MIME type means the document could not be resolved. After that,
                            // any one of these counts as writable: the provider allows writing,
                            // the document is a directory that allows creating children, or it
                            // allows deleting. For example, a directory reporting only
                            // FLAG_DIR_SUPPORTS_CREATE passes.
                            if (TextUtils.isEmpty(mimeType)) {
                                flag = false;
                            } else if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) {
                                flag = true;
                            } else if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) && (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
                                flag = true;
                            } else if (!TextUtils.isEmpty(mimeType) && (flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
                                flag = true;
                            }
                        }
                        if (flag) {
                            Main.writePermissionGranted = Boolean.TRUE;
                            activity.saveLog(activity.resultsLog.toString());
                        }
                    }
                    // The dialog cannot be cancelled, so a tap outside it does not close it. Back
                    // is handled by BackKeyListener, OK by variant 2 and Cancel by variant 3.
                    if (!Main.writePermissionGranted) {
                        activity.logFolderDialogBuilder = new ButtonDialog.Builder(activity);
                        activity.logFolderDialogBuilder.params.cancelable = false;
                        activity.logFolderDialogBuilder.setTitle(activity.getResources().getString(R.string.log_directory_choice));
                        activity.logFolderDialogBuilder.params.message = activity.getResources().getString(R.string.log_directory_choice_message);
                        activity.logFolderDialogBuilder.params.positiveButtonText = activity.getResources().getString(R.string.ok);
                        activity.logFolderDialogBuilder.params.positiveButtonListener = new DialogClickListener(activity, 2);
                        activity.logFolderDialogBuilder.params.neutralButtonText = activity.getResources().getString(R.string.cancel);
                        activity.logFolderDialogBuilder.params.neutralButtonListener = new DialogClickListener(activity, 3);
                        activity.logFolderDialogBuilder.params.onKeyListener = new BackKeyListener();
                        final Dialog dialog = activity.logFolderDialogBuilder.create();
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                } else if (PermissionUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 197);
                } else {
                    Main.writePermissionGranted = Boolean.TRUE;
                    activity.saveLog(activity.resultsLog.toString());
                }
                break;
            case 2:// write permission OK button
                di.dismiss();
                // This asks for a whole directory tree. The result comes back to the activity
                // under request code 399.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.log_directory_choice)), 399);
                break;
            case 3:// write permission cancel button
                // The refusal is stored so later code can read it.
                Main.writePermissionGranted = Boolean.FALSE;
                if (!activity.isFinishing()) {
                    Toast.makeText(activity.getApplicationContext(), R.string.write_permissions_missing, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                activity.statusText.setText(activity.getResources().getString(R.string.unconnected));
                activity.resetResults();
                // The choice is matched by the exact label text, so di must be a ButtonDialog
                // whose items include the clicked position. A label other than the three below
                // only leaves the status and results reset.
                CharSequence type = ((ButtonDialog) di).params.items[pos];
                if (type.equals("Bluetooth")) {
                    activity.usingWifi = false;
                    // From Android 12 on, Bluetooth needs the BLUETOOTH_CONNECT runtime
                    // permission. When it is missing, a request with code 196 is made and no
                    // connection starts from this click.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (PermissionUtil.checkPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            Main.bluetoothPermissionGranted = Boolean.FALSE;
                            PermissionUtil.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                    196);
                        } else {
                            Main.bluetoothPermissionGranted = Boolean.TRUE;
                        }
                    } else {
                        Main.bluetoothPermissionGranted = Boolean.TRUE;
                    }
                    if (Main.bluetoothPermissionGranted) {
                        Main.connectByType(activity, "Bluetooth");
                    }
                } else if (type.equals("WIFI")) {
                    activity.usingWifi = true;
                    // Plain "WIFI" always connects to this fixed address and port.
                    Main.wifiAddress = "192.168.0.10";
                    Main.wifiPort = "35000";
                    Main.connectByType(activity, "WIFI");
                } else if (type.equals("WIFI (custom)")) {
                    ButtonDialog.Builder wifiDialogBuilder = new ButtonDialog.Builder(activity);
                    LinearLayout wifiLayout = new LinearLayout(activity);
                    wifiLayout.setOrientation(LinearLayout.VERTICAL);
                    final EditText ipText = new EditText(activity);
                    ipText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    // Each field is prefilled with the last custom value, or with the default
                    // address and port when none is stored.
                    if (Main.customWifiAddress.equals("")) {
                        ipText.setText("192.168.0.10");
                    } else {
                        ipText.setText(Main.customWifiAddress);
                    }
                    final EditText portText = new EditText(activity);
                    portText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    if (Main.customWifiPort.equals("")) {
                        portText.setText("35000");
                    } else {
                        portText.setText(Main.customWifiPort);
                    }
                    wifiLayout.addView(ipText);
                    wifiLayout.addView(portText);
                    DialogParams wifiParams = wifiDialogBuilder.params;
                    wifiParams.view = wifiLayout;
                    wifiDialogBuilder.setTitle(activity.getResources().getString(R.string.custom_wifi_ip_port));
                    wifiParams.neutralButtonText = activity.getResources().getString(R.string.cancel);
                    // Both listeners stay null. WifiDialogShowListener attaches its own click
                    // handlers after showing, so WifiDialogClickListener decides whether the
                    // dialog closes.
                    wifiParams.neutralButtonListener = null;
                    wifiParams.positiveButtonText = activity.getResources().getString(R.string.connect2);
                    wifiParams.positiveButtonListener = null;
                    final ButtonDialog wifiDialog = wifiDialogBuilder.create();
                    wifiDialog.setOnShowListener(new WifiDialogShowListener(activity, wifiDialog, ipText, portText));
                    wifiDialog.show();
                }
        }
    }
}
