/*
 * Answers method calls arriving over the app's message channel, and kind selects which set of
 * methods one instance serves. Kind 0 handles file and system requests: document pickers, app
 * storage paths, music roots behind a media permission, and opening URLs. Any other kind handles
 * MIDI device requests: scanning, connecting, disconnecting and sending packets either to a USB
 * MIDI input port or to a Bluetooth LE GATT characteristic. All device state lives on the
 * MainActivity, in concurrent maps and sets keyed by device id, so this handler only reads and
 * updates state the activity owns.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.obvanor.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class MidiBridgeHandler implements MethodHandler {
   /**
    * Set at construction and never changed; 0 routes handle to the file and system methods, and
    * every other value routes it to the device methods.
    */
   public final int kind;
   public final MainActivity activity;

   public MidiBridgeHandler(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   /**
    * Dispatches by kind, then by method name: each case matches the name's hash first and then
    * confirms it with equals, so a different name with the same hash breaks out to notImplemented.
    */
   @Override
   public final void handle(MethodCall call, MethodResult result) {
      // Defaults shared by the cases: items is the empty list sent to a superseded picker caller
      // and the packet list when none is given, written counts BLE writes, and text holds an id or
      // URL that stays empty when the argument is missing.
      List items = EmptyList.INSTANCE;
      int written = 0;
      String text = "";
      switch (kind) {
         case 0: {
            String method = call.method;
            switch (method.hashCode()) {
               case -1412068542: {
                  if (!method.equals("pickAudioFiles")) {
                     break;
                  }

                  // Only one pick can wait at a time: an earlier waiting caller is answered with
                  // an empty list before this result takes its place, so it is not left without an
                  // answer.
                  MethodResult pending = activity.pendingPickCallback;
                  if (pending != null) {
                     pending.success(items);
                  }

                  activity.pendingPickCallback = result;
                  Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                  intent.addCategory("android.intent.category.OPENABLE");
                  intent.setType("*/*");
                  intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"audio/*", "application/ogg", "audio/mpegurl", "application/x-mpegurl", "text/xml", "application/xml"});
                  intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);

                  try {
                     // On success, result is not answered here; it stays in pendingPickCallback
                     // under request code 4101, which keeps it apart from the folder pick's 4102.
                     activity.startActivityForResult(intent, MainActivity.REQUEST_PICK_AUDIO_FILES);
                     return;
                  } catch (Exception e) {
                     // The launch failed, so the stored callback is cleared before reporting,
                     // leaving no stale caller for a later pick.
                     activity.pendingPickCallback = null;
                     result.error("PICKER_ERROR", e.getMessage(), null);
                     return;
                  }
               }
               case -1063640893: {
                  if (!method.equals("getAppPaths")) {
                     break;
                  }

                  // mkdirs runs on every request and has no effect when the folder already exists.
                  File supportDir = new File(activity.getFilesDir(), "obvanor");
                  supportDir.mkdirs();
                  File musicDir = activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                  // getExternalFilesDir returns null when shared storage is unavailable, so music
                  // then goes to an internal ImportedMusic folder instead.
                  if (musicDir == null) {
                     musicDir = new File(activity.getFilesDir(), "ImportedMusic");
                     musicDir.mkdirs();
                  }

                  File cacheDir = activity.getCacheDir();
                  // Trimming removes the space left by an empty part; for example, a manufacturer
                  // with an empty model gives a trailing space that is dropped.
                  String deviceName = StringsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString();
                  Pair[] pairs = new Pair[]{new Pair("appSupportDir", supportDir.getAbsolutePath()), new Pair("documentsDir", musicDir.getAbsolutePath()), new Pair("tempDir", cacheDir.getAbsolutePath()), new Pair("deviceName", deviceName), new Pair("platform", "android")};
                  result.success(MapsKt.mapOf(pairs));
                  return;
               }
               case -842088587: {
                  if (!method.equals("getPlatformMusicRoots")) {
                     break;
                  }

                  String permission;
                  // API 33 and later use READ_MEDIA_AUDIO in place of the broad storage read
                  // permission, so the check follows the running version.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                     permission = "android.permission.READ_MEDIA_AUDIO";
                  } else {
                     permission = "android.permission.READ_EXTERNAL_STORAGE";
                  }

                  // 0 means granted. When the permission is not granted, an earlier waiting caller
                  // is answered now with collectMusicPaths, this result is stored, and the prompt
                  // uses request code 4103.
                  if (PermissionCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                     MethodResult pending = activity.pendingPermissionCallback;
                     if (pending != null) {
                        pending.success(activity.collectMusicPaths());
                     }

                     activity.pendingPermissionCallback = result;
                     PermissionCompat.requestPermissions(activity, new String[]{permission}, MainActivity.REQUEST_PENDING_PERMISSIONS);
                     return;
                  }

                  // With the permission already held, the work is handed to ioExecutor together
                  // with result, and the answer comes from that task rather than from this method.
                  activity.ioExecutor.execute(new ActivityTask(activity, result));
                  return;
               }
               case -818911997: {
                  if (!method.equals("pickAudioFolder")) {
                     break;
                  }

                  MethodResult pending = activity.pendingPickCallback;
                  if (pending != null) {
                     pending.success(items);
                  }

                  // Same single-waiter rule as the file pick: the previous caller gets an empty
                  // list and this result is stored.
                  activity.pendingPickCallback = result;
                  Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                  // Flags 1 and 64 are the read and persistable URI grant flags, so access to the
                  // chosen folder can be kept beyond this launch.
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                  try {
                     activity.startActivityForResult(intent, MainActivity.REQUEST_PICK_MUSIC_FOLDER);
                     return;
                  } catch (Exception e) {
                     activity.pendingPickCallback = null;
                     result.error("PICKER_ERROR", e.getMessage(), null);
                     return;
                  }
               }
               case 1306583290: {
                  if (!method.equals("openExternalUrl")) {
                     break;
                  }

                  // The url may come inside a Map or a JSONObject; a null argument counts as no
                  // url, and any other argument type goes to Errors.unsupported.
                  Object arguments = call.arguments;
                  Object urlValue;
                  if (arguments == null) {
                     urlValue = null;
                  } else if (arguments instanceof Map) {
                     urlValue = ((Map) arguments).get("url");
                  } else {
                     if (!(arguments instanceof JSONObject)) {
                        Errors.unsupported();
                        return;
                     }

                     urlValue = ((JSONObject) arguments).opt("url");
                  }

                  String rawUrl = (String) urlValue;
                  String trimmed;
                  if (rawUrl != null) {
                     // Surrounding whitespace is removed, so an argument made only of spaces ends
                     // up empty and is answered with false below.
                     trimmed = StringsKt.trim(rawUrl).toString();
                  } else {
                     trimmed = null;
                  }

                  if (trimmed != null) {
                     text = trimmed;
                  }

                  if (text.length() == 0) {
                     result.success(false);
                     return;
                  }

                  try {
                     Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(text));
                     // Any failure, such as no app able to open the URI, is reported as false
                     // rather than as an error.
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     activity.startActivity(intent);
                     result.success(true);
                  } catch (Exception e) {
                     result.success(false);
                  }

                  return;
               }
               default:
                  break;
            }

            result.notImplemented();
            return;
         }
         // Device methods. map is null unless the arguments are a Map, so every lookup below then
         // falls back to the defaults.
         default: {
            String method = call.method;
            Object arguments = call.arguments;
            ConcurrentHashMap writeCharacteristics = activity.writeCharacteristics;
            ConcurrentHashMap.KeySetView connectingIds = activity.connectingIds;
            ConcurrentHashMap.KeySetView connectedIds = activity.connectedIds;
            ConcurrentHashMap gattByDeviceId = activity.gattByDeviceId;
            Map map;
            if (arguments instanceof Map) {
               map = (Map) arguments;
            } else {
               map = null;
            }

            switch (method.hashCode()) {
               case -2129330689:
                  if (!method.equals("startScan")) {
                     break;
                  }

                  // Only API 31 and later need the runtime scan and connect permissions. There,
                  // the scan is not started: the pending flag is set, the prompt uses 4104, and
                  // the current device state is returned at once. On older versions the scan
                  // starts whatever hasBluetoothPermissions reports.
                  if (!activity.hasBluetoothPermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                     activity.permissionRequestPending = true;
                     PermissionCompat.requestPermissions(activity, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, MainActivity.REQUEST_BLE_PERMISSIONS);
                     result.success(activity.getBluetoothDevicesState());
                     return;
                  }

                  activity.startBleScan();
                  result.success(activity.getBluetoothDevicesState());
                  return;
               case -1070529469: {
                  if (!method.equals("sendPackets")) {
                     break;
                  }

                  Object idValue;
                  String deviceId;
                  // The id is taken through toString, so a numeric id such as 5 becomes the string
                  // 5; a missing id leaves text empty.
                  if (map != null && (idValue = map.get("id")) != null) {
                     deviceId = idValue.toString();
                  } else {
                     deviceId = null;
                  }

                  if (deviceId != null) {
                     text = deviceId;
                  }

                  Object packetsValue;
                  if (map != null) {
                     packetsValue = map.get("packets");
                  } else {
                     packetsValue = null;
                  }

                  List packetList;
                  if (packetsValue instanceof List) {
                     packetList = (List) packetsValue;
                  } else {
                     packetList = null;
                  }

                  if (packetList != null) {
                     items = packetList;
                  }

                  // Ids with the usb_midi_ prefix go to a USB MIDI input port; an id with no open
                  // port sends nothing and answers 0.
                  if (text.startsWith("usb_midi_")) {
                     MidiReceiver receiver = (MidiInputPort) activity.midiInputPorts.get(text);
                     if (receiver == null) {
                        result.success(0);
                        return;
                     }

                     int sent = 0;
                     for (Object packet : items) {
                        byte[] bytes;
                        if (packet instanceof byte[]) {
                           bytes = (byte[]) packet;
                        } else {
                           bytes = null;
                        }

                        if (bytes == null) {
                           continue;
                        }

                        byte[] midiBytes;
                        // Packets of two bytes or fewer produce no MIDI bytes and are skipped.
                        // Longer ones are copied from index 1, so byte 0 is never written out.
                        if (bytes.length <= 2) {
                           midiBytes = new byte[0];
                        } else {
                           // Drop the BLE-MIDI header byte and the timestamp bytes in front of status bytes.
                           ByteArrayOutputStream stream = new ByteArrayOutputStream(bytes.length);
                           boolean inSysex = false;
                           int index = 1;
                           while (index < bytes.length) {
                              byte value = bytes[index];
                              int unsigned = value & 0xff;
                              // Outside SysEx, a high-bit byte followed by another high-bit byte
                              // is read as a timestamp and skipped. For the hex bytes 80 80 90 3C
                              // 64, index 1 holds 80 with 90 after it and is dropped, and then 90
                              // 3C 64 are copied.
                              if (!inSysex && (value & 0x80) != 0) {
                                 int next = index + 1;
                                 if (next < bytes.length && (bytes[next] & 0x80) != 0) {
                                    index = next;
                                    continue;
                                 }
                              }

                              // Inside SysEx, only a high-bit byte directly before F7 counts as a
                              // timestamp. For 80 81 F0 01 82 F7, 81 is dropped before F0 and 82
                              // is dropped before F7, so the output is F0 01 F7.
                              if (inSysex && (value & 0x80) != 0 && unsigned != 247) {
                                 int next = index + 1;
                                 if (next < bytes.length && (bytes[next] & 0xff) == 247) {
                                    index = next;
                                    continue;
                                 }
                              }

                              // F0 starts a SysEx run and F7 ends it; both marker bytes are still
                              // written.
                              if (unsigned == 240) {
                                 inSysex = true;
                              }

                              if (unsigned == 247) {
                                 inSysex = false;
                              }

                              stream.write(unsigned);
                              index++;
                           }

                           midiBytes = stream.toByteArray();
                        }

                        if (midiBytes.length == 0) {
                           continue;
                        }

                        // A failed send is swallowed and not counted, so the reply is the number
                        // of packets delivered, not the number given.
                        try {
                           receiver.send(midiBytes, 0, midiBytes.length);
                           sent++;
                        } catch (Exception e) {
                        }
                     }

                     result.success(sent);
                     return;
                  }

                  // The BLE path needs both the GATT connection and the characteristic stored for
                  // this id, plus the permissions; if any of these is missing, the reply is 0.
                  BluetoothGatt gatt = (BluetoothGatt) gattByDeviceId.get(text);
                  BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) writeCharacteristics.get(text);
                  if (gatt != null && characteristic != null && activity.hasBluetoothPermissions()) {
                     for (Object packet : items) {
                        byte[] bytes;
                        if (packet instanceof byte[]) {
                           bytes = (byte[]) packet;
                        } else {
                           bytes = null;
                        }

                        // Unlike the USB path, BLE packets are written unchanged, header and
                        // timestamps included; only null and empty entries are skipped.
                        if (bytes == null || bytes.length == 0) {
                           continue;
                        }

                        try {
                           // GATT refuses a write while another is in flight, so the packet is
                           // queued and written in turn; the count is of packets queued.
                           if (activity.gattCallback.send(gatt, characteristic, bytes)) {
                              written++;
                           }
                        } catch (Exception e) {
                        }
                     }

                     result.success(written);
                     return;
                  }

                  result.success(0);
                  return;
               }
               case 109757585:
                  if (!method.equals("state")) {
                     break;
                  }

                  result.success(activity.getBluetoothDevicesState());
                  return;
               case 530405532: {
                  if (!method.equals("disconnect")) {
                     break;
                  }

                  Object idValue;
                  String deviceId;
                  if (map != null && (idValue = map.get("id")) != null) {
                     deviceId = idValue.toString();
                  } else {
                     deviceId = null;
                  }

                  if (deviceId != null) {
                     text = deviceId;
                  }

                  // The id is dropped from every tracking map and set before the GATT is closed,
                  // and the reply is true even for an unknown or empty id.
                  connectingIds.remove(text);
                  connectedIds.remove(text);
                  writeCharacteristics.remove(text);
                  BluetoothGatt gatt = (BluetoothGatt) gattByDeviceId.remove(text);
                  if (gatt != null) {
                     // disconnect comes before close, and errors from either are ignored because
                     // the entries are already removed.
                     try {
                        gatt.disconnect();
                        gatt.close();
                     } catch (Exception e) {
                     }
                  }

                  activity.scheduleRefresh();
                  result.success(true);
                  return;
               }
               case 951351530: {
                  if (!method.equals("connect")) {
                     break;
                  }

                  Object idValue;
                  String deviceId;
                  if (map != null && (idValue = map.get("id")) != null) {
                     deviceId = idValue.toString();
                  } else {
                     deviceId = null;
                  }

                  if (deviceId != null) {
                     text = deviceId;
                  }

                  // An empty or missing id is the only case this method answers with an error.
                  if (text.length() == 0) {
                     result.error("INVALID_ARGS", "Missing device id", null);
                     return;
                  }

                  // USB devices have no connect step here; the reply only reports whether the id
                  // is already in connectedIds.
                  if (text.startsWith("usb_midi_")) {
                     result.success(connectedIds.contains(text));
                     return;
                  }

                  BluetoothDevice device = (BluetoothDevice) activity.scannedDevices.get(text);
                  if (device != null && activity.hasBluetoothPermissions()) {
                     // A connection this id already has is closed first, so it does not keep its
                     // slot once the new attempt takes its place.
                     BluetoothGatt previous = (BluetoothGatt) gattByDeviceId.remove(text);
                     if (previous != null) {
                        previous.disconnect();
                        previous.close();
                     }

                     // The id is marked connecting and a refresh is scheduled before connectGatt,
                     // so the state shows the attempt while it runs. autoConnect is false and
                     // transport 2 is LE; a true reply only means the attempt was started.
                     connectingIds.add(text);
                     activity.scheduleRefresh();
                     gattByDeviceId.put(text, device.connectGatt(activity, false, activity.gattCallback, BluetoothDevice.TRANSPORT_LE));
                     result.success(true);
                     return;
                  }

                  result.success(false);
                  return;
               }
               case 1158616740:
                  if (!method.equals("isSupported")) {
                     break;
                  }

                  result.success(true);
                  return;
               case 1308634710:
                  if (!method.equals("openSystemBluetoothMidi")) {
                     break;
                  }

                  try {
                     Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     activity.startActivity(intent);
                     result.success(true);
                  } catch (Exception e) {
                     result.success(false);
                  }

                  return;
               case 1714778527:
                  if (!method.equals("stopScan")) {
                     break;
                  }

                  // The flag is cleared before stopScan, so it stays false even if the adapter,
                  // the scanner or the stop call fails. Calling stopScan when no scan is running
                  // only schedules a refresh.
                  if (activity.scanning) {
                     activity.scanning = false;

                     try {
                        BluetoothAdapter adapter = activity.getBluetoothAdapter();
                        if (adapter != null) {
                           BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                           if (scanner != null) {
                              scanner.stopScan(activity.scanCallback);
                           }
                        }
                     } catch (Exception e) {
                     }
                  }

                  activity.scheduleRefresh();
                  result.success(true);
                  return;
               default:
                  break;
            }

            result.notImplemented();
            return;
         }
      }
   }
}
