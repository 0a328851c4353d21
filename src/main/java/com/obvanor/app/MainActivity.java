/*
 * Finds music on the device, imports picked audio files or whole document trees into app storage,
 * keeps track of BLE devices advertising one service and of USB MIDI devices, and reports
 * Bluetooth state as maps. Picker and permission results arrive in onActivityResult and
 * onRequestPermissionsResult. These take the waiting MethodResult and pass it to tasks on the
 * single ioExecutor thread. Bluetooth, GATT and MIDI state sits in concurrent maps that the scan,
 * GATT and MIDI callbacks can reach, since each callback is built with this activity. onDestroy
 * stops the scan and closes every GATT connection, MIDI port and MIDI device.
 */
package com.obvanor.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import unnamed.SessionListener;
import unnamed.RefreshTask;
import unnamed.PermissionCompat;
import unnamed.MethodResult;
import unnamed.BaseActivity;
import unnamed.MidiOpenCallback;
import unnamed.ActivityTask;
import unnamed.ImportTask;
import unnamed.ScanResultCallback;
import unnamed.GattEventCallback;
import unnamed.MidiBridgeHandler;

public final class MainActivity extends BaseActivity {
    /**
     * startBleScan matches only advertisements that carry this service UUID.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("7772e5db-3868-4112-a1a9-f2669d106bf3");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte[] INIT_COMMAND = new byte[]{-16, 0, 64, 5, 0, 0, 4, 5, 0, 80, 2, -9};
    /**
     * Holds the same bytes as INIT_COMMAND, with Byte.MIN_VALUE added twice at the front and once
     * before the last byte.
     */
    public static final byte[] BLE_INIT_COMMAND = new byte[]{Byte.MIN_VALUE, Byte.MIN_VALUE, -16, 0, 64, 5, 0, 0, 4, 5, 0, 80, 2, Byte.MIN_VALUE, -9};
    /**
     * Lower-case extensions, without the dot, that copyUriToFile accepts; a file with any other
     * extension is skipped.
     */
    public static final LinkedHashSet audioFileExtensions;

    static {
        String[] extensions = {"mp3", "m4a", "aac", "wav", "flac", "aiff", "aif", "aifc", "ogg", "m3u8", "m3u", "xml"};
        LinkedHashSet extensionSet = new LinkedHashSet(MapsKt.mapCapacity(extensions.length));
        for (int i = 0; i < extensions.length; i++) {
            extensionSet.add(extensions[i]);
        }
        audioFileExtensions = extensionSet;
    }

    /**
     * Runs work on the main thread; refresh tasks and MIDI open callbacks both go through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single background thread, so import and permission tasks run one at a time in the order
     * they were submitted.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ConcurrentHashMap scannedDevices = new ConcurrentHashMap();
    /**
     * knownDeviceNames and rssiByDeviceId use the same device id string as key;
     * getBluetoothDevicesState reads RSSI from rssiByDeviceId and falls back to -65 when it is
     * missing.
     */
    public final ConcurrentHashMap knownDeviceNames = new ConcurrentHashMap();
    public final ConcurrentHashMap rssiByDeviceId = new ConcurrentHashMap();
    /**
     * getBluetoothDevicesState reads these concurrent key sets to fill each device's connected and
     * connecting flags.
     */
    public final ConcurrentHashMap.KeySetView connectingIds = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap.KeySetView connectedIds = ConcurrentHashMap.newKeySet();
    /**
     * Open GATT connections by device id; onDestroy closes each one and then clears the map.
     */
    public final ConcurrentHashMap gattByDeviceId = new ConcurrentHashMap();
    public final ConcurrentHashMap writeCharacteristics = new ConcurrentHashMap();
    /**
     * Packets waiting for their GATT write, by device id; GattEventCallback writes them in order,
     * one at a time.
     */
    public final ConcurrentHashMap queuedPackets = new ConcurrentHashMap();
    public MidiManager midiManager;
    /**
     * MIDI devices keyed by ids such as usb_midi_<id>; openUsbMidiDevice does nothing for an id
     * that is already present here.
     */
    public final ConcurrentHashMap midiDevices = new ConcurrentHashMap();
    public final ConcurrentHashMap midiOutputPorts = new ConcurrentHashMap();
    public final ConcurrentHashMap midiInputPorts = new ConcurrentHashMap();
    /**
     * Entries from this map are always reported with a fixed RSSI of -35 and connecting set to
     * false.
     */
    public final ConcurrentHashMap usbDeviceNames = new ConcurrentHashMap();
    /**
     * Set once startScan succeeds and cleared in onDestroy; while it is true, startBleScan does
     * nothing.
     */
    public boolean scanning;
    public final ScanResultCallback scanCallback = new ScanResultCallback(this);
    /**
     * Each of these holds the one MethodResult that is waiting for a permission or picker result.
     * The handler sets it to null before replying, so the handler never answers the same callback
     * twice.
     */
    public MethodResult pendingPermissionCallback;
    public MethodResult pendingPickCallback;
    public final GattEventCallback gattCallback = new GattEventCallback(this);
    /**
     * These request codes tell apart the four kinds of result that arrive in onActivityResult and
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_BLE_PERMISSIONS = 4104;

    public static final int REQUEST_PENDING_PERMISSIONS = 4103;

    public static final int REQUEST_PICK_MUSIC_FOLDER = 4102;

    public static final int REQUEST_PICK_AUDIO_FILES = 4101;
    /**
     * Checked in onRequestPermissionsResult; the scan starts there only when this is set and both
     * Bluetooth permissions are now granted, and the flag is then cleared.
     */
    public boolean permissionRequestPending;
    public SessionListener sessionListener;
    /**
     * The method channels that the Dart side calls: files and system requests, and MIDI devices.
     */
    public static final String FILES_CHANNEL = "com.obvanor.app/files";
    public static final String MIDI_CHANNEL = "com.obvanor.app/midi";

    /**
     * Registers the two channel handlers, then opens every USB MIDI device that is attached now
     * and each one attached later. Without a MIDI service midiManager stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerChannel(FILES_CHANNEL, new MidiBridgeHandler(this, 0));
        registerChannel(MIDI_CHANNEL, new MidiBridgeHandler(this, 1));
        midiManager = (MidiManager) getSystemService("midi");
        if (midiManager != null) {
            MidiManager.DeviceCallback usbDevices = new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo info) {
                    if (info.getType() == MidiDeviceInfo.TYPE_USB) {
                        openUsbMidiDevice(info);
                    }
                }
            };
            for (MidiDeviceInfo info : midiManager.getDevices()) {
                usbDevices.onDeviceAdded(info);
            }
            midiManager.registerDeviceCallback(usbDevices, mainHandler);
        }
    }

    /**
     * The Dart side listens to the state stream; RefreshTask hands each state to events.
     */
    @Override
    public void onListen(SessionListener events) {
        sessionListener = events;
    }

    /**
     * Returns null when the bluetooth service is missing or is not a BluetoothManager; every
     * caller here checks for null before using the result.
     */
    public final BluetoothAdapter getBluetoothAdapter() {
        Object systemService = getSystemService("bluetooth");
        BluetoothManager bluetoothManager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
        if (bluetoothManager != null) {
            return bluetoothManager.getAdapter();
        }
        return null;
    }

    /**
     * Builds an ordered list of absolute paths. Directories come first: ImportedMusic, then each
     * persisted imported directory, then the app's own Music folder, public Music and Downloads.
     * After them come up to 4000 readable MediaStore music files. The LinkedHashSet keeps this
     * order and drops duplicates, so a path reached twice appears once.
     */
    public final List collectMusicPaths() {
        AbstractCollection paths = new LinkedHashSet();
        File importedMusicDir = new File(getFilesDir(), "ImportedMusic");
        // ImportedMusic is created if it is absent and is always the first entry, even when it is
        // empty.
        importedMusicDir.mkdirs();
        paths.add(importedMusicDir.getAbsolutePath());
        Set<String> importedDirs = getSharedPreferences("obvanor_saf_folders_v1", MODE_PRIVATE).getStringSet("persisted_imported_dirs", EmptySet.INSTANCE);
        if (importedDirs != null) {
            for (String path : importedDirs) {
                File importedDir = new File(path);
                // A stored directory that was deleted or became unreadable is skipped here; it
                // stays in preferences.
                if (importedDir.exists() && importedDir.canRead()) {
                    paths.add(importedDir.getAbsolutePath());
                }
            }
        }
        File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (externalFilesDir != null && externalFilesDir.exists()) {
            paths.add(externalFilesDir.getAbsolutePath());
        }
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (externalStoragePublicDirectory != null && externalStoragePublicDirectory.exists() && externalStoragePublicDirectory.canRead()) {
            paths.add(externalStoragePublicDirectory.getAbsolutePath());
        }
        File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDirectory != null && downloadsDirectory.exists() && downloadsDirectory.canRead()) {
            paths.add(downloadsDirectory.getAbsolutePath());
        }
        // Any failure in the MediaStore query is swallowed, so the directories gathered above are
        // still returned.
        try {
            String[] projection = new String[]{"_data"};
            // Asks only for the _data column of rows whose is_music value is non-zero.
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "is_music != 0", null, null);
            if (cursor != null) {
                try {
                    // At most 4000 media store tracks are added
                    int trackCount = 0;
                    int columnIndex = cursor.getColumnIndex("_data");
                    // The counter grows only for files that exist and are readable, so unreadable
                    // rows do not use up the 4000 limit. A path that is already in the set still
                    // adds one to the count.
                    while (cursor.moveToNext() && trackCount < 4000) {
                        if (columnIndex >= 0) {
                            String path = cursor.getString(columnIndex);
                            if (path != null && !StringsKt.isBlank(path)) {
                                File trackFile = new File(path);
                                if (trackFile.exists() && trackFile.canRead()) {
                                    paths.add(trackFile.getAbsolutePath());
                                    trackCount++;
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    // On an exception the cursor is closed through closeFinally before the
                    // rethrow; on success it is closed below. Every cursor and stream in this
                    // class follows this pattern.
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return CollectionsKt.toList(paths);
    }

    /**
     * Copies every accepted file under a document tree into targetDir and returns how many copies
     * succeeded, counting those made in nested folders. Each subfolder recurses with depth+1. A
     * depth above 5 returns 0, so a call that starts at 0 reads at most six levels. All files land
     * directly in targetDir under their display names, so same-named files from different folders
     * end up at one path.
     */
    public final int importDocumentTree(Uri treeUri, String parentDocumentId, File targetDir, int depth) {
        int copied = 0;
        if (depth > 5) return 0;
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocumentId);
        try {
            // Columns are read by position 0, 1 and 2, so this projection must stay in the order
            // document_id, display name, mime type.
            Cursor cursor = getContentResolver().query(childrenUri, new String[]{"document_id", "_display_name", "mime_type"}, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String documentId = cursor.getString(0);
                        if (documentId != null) {
                            String displayName = cursor.getString(1);
                            if (displayName != null) {
                                String mimeType = cursor.getString(2);
                                if (mimeType == null) {
                                    mimeType = "";
                                }
                                // Only the platform directory MIME type leads to recursion; a null
                                // MIME type becomes empty, so that entry is treated as a file.
                                if (mimeType.equals("vnd.android.document/directory")) {
                                    copied += importDocumentTree(treeUri, documentId, targetDir, depth + 1);
                                } else {
                                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                                    // A file with an unsupported extension or a failed copy
                                    // returns null and is not counted.
                                    if (copyUriToFile(documentUri, targetDir, displayName) != null) {
                                        copied++;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
            }
        } catch (Exception e) {
            // When a query fails, the method returns the count gathered so far, including files
            // copied by earlier rows and nested calls.
            return copied;
        }
        return copied;
    }

    /**
     * Handles the results of both pickers. The pending callback is taken and cleared before any
     * reply. A cancelled result, or one without an intent, answers an empty list at once.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_PICK_AUDIO_FILES || requestCode == REQUEST_PICK_MUSIC_FOLDER) {
            MethodResult callback = pendingPickCallback;
            if (callback != null) {
                pendingPickCallback = null;
                // Any result code other than -1, or a missing intent, is treated as cancelled.
                if (resultCode != RESULT_OK || intent == null) {
                    callback.success(EmptyList.INSTANCE);
                    return;
                }
                if (requestCode != REQUEST_PICK_AUDIO_FILES) {
                    if (requestCode == REQUEST_PICK_MUSIC_FOLDER) {
                        Uri uri = intent.getData();
                        if (uri == null) {
                            callback.success(EmptyList.INSTANCE);
                            return;
                        }
                        try {
                            // Persisting the grant can fail; that failure is ignored and the
                            // import still goes ahead.
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception e) {
                        }
                        // On this path the callback goes to ImportTask on ioExecutor; this method
                        // does not reply to it.
                        ioExecutor.execute(new ImportTask(uri, this, callback));
                    }
                } else {
                    ArrayList<Uri> uris = new ArrayList<>();
                    // A multiple selection arrives as ClipData, while a single pick may come only
                    // through getData. getData is used whenever ClipData yields no URI.
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        int itemCount = clipData.getItemCount();
                        for (int index = 0; index < itemCount; index++) {
                            Uri uri = clipData.getItemAt(index).getUri();
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                    }
                    if (uris.isEmpty()) {
                        Uri data = intent.getData();
                        if (data != null) {
                            uris.add(data);
                        }
                    }
                    for (Uri uri : uris) {
                        try {
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception e) {
                        }
                    }
                    // Even an empty list is handed to ImportTask along with the callback.
                    ioExecutor.execute(new ImportTask(this, uris, callback));
                }
            }
        }
    }

    /**
     * Stops an active scan, then closes every GATT connection, MIDI output port, MIDI input port
     * and MIDI device. Each close is wrapped in its own try, so one failure does not stop the
     * rest. Ports are closed before the devices that own them, and ioExecutor is shut down after
     * the tasks it holds.
     */
    @Override
    public final void onDestroy() {
        if (scanning) {
            scanning = false;
            try {
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                if (bluetoothAdapter != null) {
                    BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(scanCallback);
                    }
                }
            } catch (Exception e) {
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) gattByDeviceId.entrySet()) {
            BluetoothGatt bluetoothGatt = (BluetoothGatt) entry.getValue();
            try {
                bluetoothGatt.close();
            } catch (Exception e) {
            }
        }
        gattByDeviceId.clear();
        for (Map.Entry entry : (Set<Map.Entry>) midiOutputPorts.entrySet()) {
            MidiOutputPort midiOutputPort = (MidiOutputPort) entry.getValue();
            try {
                midiOutputPort.close();
            } catch (Exception e) {
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) midiInputPorts.entrySet()) {
            MidiInputPort midiInputPort = (MidiInputPort) entry.getValue();
            try {
                midiInputPort.close();
            } catch (Exception e) {
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) midiDevices.entrySet()) {
            MidiDevice midiDevice = (MidiDevice) entry.getValue();
            try {
                midiDevice.close();
            } catch (Exception e) {
            }
        }
        ioExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * For the pending-permission request, the callback goes to an ActivityTask on
     * ioExecutor. For the BLE request, a waiting scan starts if access is now granted. A refresh
     * is scheduled in every case, including denial.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PENDING_PERMISSIONS) {
            MethodResult callback = pendingPermissionCallback;
            // Cleared before the null check, so a second result for the same request finds nothing
            // to answer.
            pendingPermissionCallback = null;
            if (callback != null) {
                ioExecutor.execute(new ActivityTask(this, callback));
            }
        } else if (requestCode == REQUEST_BLE_PERMISSIONS) {
            if (permissionRequestPending && hasBluetoothPermissions()) {
                permissionRequestPending = false;
                startBleScan();
            }
            scheduleRefresh();
        }
    }

    /**
     * Copies one content URI into a file inside the given directory and returns that file. It
     * returns null when the name has no accepted extension, the stream cannot be opened, or the
     * copy fails. With a null name it asks the provider for _display_name, then falls back to the
     * URI's last path segment, then to track_<millis>.mp3.
     */
    public final File copyUriToFile(Uri uri, File dir, String name) {
        String displayName = name;
        if (displayName == null) {
            // Ask the provider for a display name, else fall back to the last path segment
            String resolvedName = null;
            try {
                Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                if (cursor != null) {
                    String foundName = null;
                    try {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex("_display_name");
                            if (columnIndex >= 0) {
                                String providedName = cursor.getString(columnIndex);
                                if (providedName != null && !StringsKt.isBlank(providedName)) {
                                    foundName = providedName;
                                }
                            }
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                    resolvedName = foundName;
                }
            } catch (Exception e) {
            }
            if (resolvedName == null) {
                String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment != null) {
                    // Keeps only the text after the last slash; for example, Music/set/a.mp3
                    // becomes a.mp3.
                    int slashIndex = lastPathSegment.lastIndexOf('/');
                    if (slashIndex != -1) {
                        lastPathSegment = lastPathSegment.substring(slashIndex + 1);
                    }
                } else {
                    lastPathSegment = "track_" + System.currentTimeMillis() + ".mp3";
                }
                resolvedName = lastPathSegment;
            }
            displayName = resolvedName;
        }
        // The extension is whatever follows the last dot, lower-cased. mix.MP3 gives mp3 and is
        // accepted, while a name without a dot gives an empty extension and is rejected.
        int dotIndex = displayName.lastIndexOf('.');
        String extension = dotIndex == -1 ? "" : displayName.substring(dotIndex + 1);
        if (!audioFileExtensions.contains(extension.toLowerCase(Locale.ROOT))) {
            return null;
        }
        // Each of the characters \ / : * ? " < > | becomes an underscore, so a name such as
        // a/b?.mp3 is written as a_b_.mp3 directly inside the target directory. An existing file
        // with that name is replaced.
        File target = new File(dir, Pattern.compile("[\\\\/:*?\"<>|]").matcher(displayName).replaceAll("_"));
        InputStream openInputStream;
        try {
            openInputStream = getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return null;
        }
        if (openInputStream == null) {
            return null;
        }
        try {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(target);
                try {
                    // Copies in 8192-byte chunks until read returns -1.
                    byte[] buffer = new byte[8192];
                    for (int read = openInputStream.read(buffer); read >= 0; read = openInputStream.read(buffer)) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileOutputStream, th);
                    throw th;
                }
                fileOutputStream.close();
            } catch (Throwable th) {
                CloseableKt.closeFinally(openInputStream, th);
                throw th;
            }
            openInputStream.close();
            return target;
        } catch (Exception e) {
            // Any failure, including one rethrown after the streams are closed, ends in null, and
            // the partly written file is deleted so that it is not taken for a track.
            target.delete();
            return null;
        }
    }

    /**
     * Below API 31 no runtime check is made and the method returns true. From 31 on,
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT must both return 0 from the check.
     */
    public final boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED || PermissionCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the reported state map with bluetoothState, scanning, a list of device maps and the
     * connected ids. Each device map has id, name, rssi, connected and connecting, built with
     * MapsKt.mapOf. Devices from usbDeviceNames are listed before those from
     * knownDeviceNames.
     */
    public final Map getBluetoothDevicesState() {
        String bluetoothState;
        AbstractCollection devices = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) usbDeviceNames.entrySet()) {
            String deviceId = (String) entry.getKey();
            String deviceName = (String) entry.getValue();
            Pair[] deviceFields = new Pair[5];
            deviceFields[0] = new Pair("id", deviceId);
            deviceFields[1] = new Pair("name", deviceName);
            deviceFields[2] = new Pair("rssi", Integer.valueOf(-35));
            deviceFields[3] = new Pair("connected", Boolean.valueOf(connectedIds.contains(deviceId)));
            deviceFields[4] = new Pair("connecting", Boolean.FALSE);
            devices.add(MapsKt.mapOf(deviceFields));
        }
        for (Map.Entry entry : (Set<Map.Entry>) knownDeviceNames.entrySet()) {
            String deviceId = (String) entry.getKey();
            String deviceName = (String) entry.getValue();
            Pair[] deviceFields = new Pair[5];
            deviceFields[0] = new Pair("id", deviceId);
            deviceFields[1] = new Pair("name", deviceName);
            Integer rssi = (Integer) rssiByDeviceId.get(deviceId);
            if (rssi == null) {
                rssi = Integer.valueOf(-65);
            }
            deviceFields[2] = new Pair("rssi", rssi);
            deviceFields[3] = new Pair("connected", Boolean.valueOf(connectedIds.contains(deviceId)));
            deviceFields[4] = new Pair("connecting", Boolean.valueOf(connectingIds.contains(deviceId)));
            devices.add(MapsKt.mapOf(deviceFields));
        }
        // The checks run in order. No adapter gives unsupported, then missing permissions give
        // unauthorized, and only after that is isEnabled read. So on API 31 and later without
        // permission, a disabled adapter still reads unauthorized.
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            bluetoothState = "unsupported";
        } else if (!hasBluetoothPermissions()) {
            bluetoothState = "unauthorized";
        } else {
            bluetoothState = bluetoothAdapter.isEnabled() ? "poweredOn" : "poweredOff";
        }
        Pair[] stateFields = new Pair[4];
        stateFields[0] = new Pair("bluetoothState", bluetoothState);
        stateFields[1] = new Pair("scanning", Boolean.valueOf(scanning));
        stateFields[2] = new Pair("devices", devices);
        stateFields[3] = new Pair("connectedIds", CollectionsKt.toList(connectedIds));
        return MapsKt.mapOf(stateFields);
    }

    /**
     * Opens a USB MIDI device unless its usb_midi_<id> key is already in midiDevices, and does
     * nothing while midiManager is unset. The open result goes to MidiOpenCallback on the main
     * thread through mainHandler.
     */
    public final void openUsbMidiDevice(MidiDeviceInfo info) {
        MidiManager manager = midiManager;
        if (manager != null) {
            String deviceId = "usb_midi_" + info.getId();
            if (!midiDevices.containsKey(deviceId)) {
                BaseBundle properties = info.getProperties();
                // The device name falls back from the name property to product, then to a fixed
                // label.
                String deviceName = properties.getString("name");
                if (deviceName == null) {
                    deviceName = properties.getString("product");
                    if (deviceName == null) {
                        deviceName = "USB-OTG MIDI Controller";
                    }
                }
                manager.openDevice(info, new MidiOpenCallback(this, deviceId, deviceName, info), mainHandler);
            }
        }
    }

    /**
     * Posts a RefreshTask to the main thread, so a refresh can be requested from any thread.
     */
    public final void scheduleRefresh() {
        mainHandler.post(new RefreshTask(this));
    }

    /**
     * Starts one scan filtered to SERVICE_UUID that reports to scanCallback. A missing adapter or
     * scanner, a scan already running, or an exception from startScan leaves scanning unchanged.
     */
    public final void startBleScan() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter != null) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null && !scanning) {
                try {
                    bluetoothLeScanner.startScan(CollectionsKt.listOf(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build()), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    // Set only after startScan returns, so an exception leaves scanning false and
                    // a later call can try again.
                    scanning = true;
                } catch (Exception e) {
                }
            }
        }
    }
}
