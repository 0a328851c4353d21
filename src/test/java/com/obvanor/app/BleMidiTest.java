/*
 * Checks the Bluetooth LE MIDI side of the midi channel under Robolectric: the permission request
 * before a scan, the scan's service filter and reported state, how advertising devices are named
 * and listed, connecting through GATT up to the init packet, queued packets written one at a time,
 * and forgetting a device on disconnect or when the activity closes. Every test starts from a
 * fresh AppHost with the adapter on but no Bluetooth permission granted. The helpers build on each
 * other: advertiseKeys scans with KEYS advertising, establishKeys answers the GATT that connect
 * opened, and connectKeys does both around a connect call.
 */
package com.obvanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BleMidiTest {
    /**
     * The permissions that startScan asks for, in the order its request must list them.
     */
    private static final String[] BLE_PERMISSIONS = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
    private static final String KEYS = "AA:00:00:00:00:01";
    /**
     * PAD is advertised only in the listing test; elsewhere it serves as a device that connect
     * refuses and that sendPackets sends nothing to.
     */
    private static final String PAD = "AA:00:00:00:00:02";
    private AppHost host;
    private BluetoothAdapter adapter;

    @Before
    public void launch() {
        host = AppHost.launch();
        adapter = host.activity.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Grants through the application shadow, so the activity's own permission checks see the
     * permissions as granted.
     */
    private void grantBluetooth() {
        shadowOf(host.activity.getApplication()).grantPermissions(BLE_PERMISSIONS);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private Map state() throws Exception {
        return (Map) host.midi("state", null).value();
    }

    /**
     * Returns the entry listed for id in a fresh state call, and fails the test when the device is
     * absent.
     */
    private Map device(String id) throws Exception {
        for (Object device : (List) state().get("devices")) {
            if (((Map) device).get("id").equals(id)) {
                return (Map) device;
            }
        }
        throw new AssertionError(id + " is not listed");
    }

    /** An advertisement of the MIDI service with a local name in its scan record. */
    private ScanResult advertisement(String address, String deviceName, String recordName, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(deviceName);
        byte[] name = recordName.getBytes(StandardCharsets.UTF_8);
        // The record holds two advertising structures. Each is a length byte that counts the type
        // byte and the data, then the type, then the data: 2 + 16 bytes for the UUID list and 2 +
        // name bytes for the name, so the four-byte name Keys gives 24 bytes.
        ByteBuffer record = ByteBuffer.allocate(20 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        // Type 0x07 is the complete list of 128-bit service UUIDs; the length 17 is its type byte
        // plus the 16 UUID bytes.
        record.put((byte) 17).put((byte) 0x07);
        // The UUID goes out little-endian, low 64 bits first, which is the byte order of BLE
        // advertisements and what ScanRecord parses back into SERVICE_UUID.
        record.putLong(MainActivity.SERVICE_UUID.getLeastSignificantBits()).putLong(MainActivity.SERVICE_UUID.getMostSignificantBits());
        // Type 0x09 is the complete local name, which ScanResultCallback falls back to when the
        // device itself has no name.
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 0);
    }

    private void advertiseKeys() throws Exception {
        grantBluetooth();
        // Permission is granted before startScan so that the scan really starts and the queued
        // advertisement reaches ScanResultCallback. connect depends on this, since it refuses an
        // id that was never advertised.
        scanner().addScanResult(advertisement(KEYS, "Keys", "Keys", -50));
        host.midi("startScan", null);
    }

    /** KEYS, which connect has reached, connects and offers its MIDI service; answers its GATT. */
    private BluetoothGatt establishKeys() throws Exception {
        BluetoothGatt gatt = (BluetoothGatt) host.activity.gattByDeviceId.get(KEYS);
        BluetoothGattService service = new BluetoothGattService(MainActivity.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(MainActivity.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // With the client configuration descriptor present, the app turns on notifications first
        // and sends the init packet once that descriptor write is done or refused.
        characteristic.addDescriptor(new BluetoothGattDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Made discoverable so that the discoverServices call made on STATE_CONNECTED finds the
        // service.
        shadowOf(gatt).addDiscoverableService(service);
        // Reports KEYS as connected to the app's callback, which then starts discovery.
        shadowOf(gatt).notifyConnection(KEYS);
        host.settle();
        return gatt;
    }

    private BluetoothGatt connectKeys() throws Exception {
        advertiseKeys();
        host.midi("connect", Map.of("id", KEYS));
        return establishKeys();
    }

    private void assertForgotten(BluetoothGatt gatt) throws Exception {
        // The scanned device stays listed; only its connected flag goes back to false.
        assertEquals(false, device(KEYS).get("connected"));
        assertFalse(host.activity.connectingIds.contains(KEYS));
        assertFalse(host.activity.writeCharacteristics.containsKey(KEYS));
        assertFalse(host.activity.gattByDeviceId.containsKey(KEYS));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void startScanWithoutPermissionAsksForItAndScansOnceGranted() throws Exception {
        // Without permission the call still answers with the state, unauthorized and not scanning,
        // and asks for permission instead of scanning.
        Map state = (Map) host.midi("startScan", null).value();
        assertEquals("unauthorized", state.get("bluetoothState"));
        assertEquals(false, state.get("scanning"));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(4104, request.requestCode);
        assertArrayEquals(BLE_PERMISSIONS, request.requestedPermissions);
        assertTrue(scanner().getActiveScans().isEmpty());

        grantBluetooth();
        // Handing over the granted answer under the same request code starts the scan that the
        // call could not start, and the event stream shows it.
        host.activity.onRequestPermissionsResult(4104, BLE_PERMISSIONS, new int[]{0, 0});
        host.settle();
        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(true, ((Map) host.events.get(host.events.size() - 1)).get("scanning"));
    }

    @Test
    public void startScanFiltersOnTheMidiServiceAndStateFollowsTheAdapter() throws Exception {
        grantBluetooth();
        Map state = (Map) host.midi("startScan", null).value();
        assertEquals("poweredOn", state.get("bluetoothState"));
        assertEquals(true, state.get("scanning"));
        // A second startScan while a scan is running starts no second scan.
        host.midi("startScan", null);
        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(new ParcelUuid(MainActivity.SERVICE_UUID), scanner().getActiveScans().get(0).scanFilters().get(0).getServiceUuid());

        // The state follows the adapter, so turning the adapter off shows up in the next state
        // call.
        shadowOf(adapter).setEnabled(false);
        assertEquals("poweredOff", state().get("bluetoothState"));
    }

    @Test
    public void advertisingDevicesAreListedInTheStateAndItsEvents() throws Exception {
        grantBluetooth();
        // KEYS has its own name and a different record name, PAD has only a record name, so the
        // listing shows Keys and Pad, each with the RSSI it advertised.
        scanner().addScanResult(advertisement(KEYS, "Keys", "Other", -50));
        scanner().addScanResult(advertisement(PAD, null, "Pad", -70));
        host.midi("startScan", null);

        Set<Map> expected = Set.of(
                Map.of("id", KEYS, "name", "Keys", "rssi", -50, "connected", false, "connecting", false),
                Map.of("id", PAD, "name", "Pad", "rssi", -70, "connected", false, "connecting", false));
        assertEquals(expected, new HashSet<>((List) state().get("devices")));
        assertEquals(expected, new HashSet<>((List) ((Map) host.events.get(host.events.size() - 1)).get("devices")));
    }

    @Test
    public void connectShowsConnectingThenConnectedAndSendsTheInitPacket() throws Exception {
        advertiseKeys();
        // connect answers true and marks KEYS as connecting before its GATT reports anything.
        assertEquals(true, host.midi("connect", Map.of("id", KEYS)).value());
        assertEquals(true, device(KEYS).get("connecting"));
        assertEquals("INVALID_ARGS", host.midi("connect", Map.of()).errorCode);
        // PAD was not advertised in this test, so connect answers false rather than an error.
        assertEquals(false, host.midi("connect", Map.of("id", PAD)).value());

        BluetoothGatt gatt = establishKeys();
        assertEquals(true, device(KEYS).get("connected"));
        assertEquals(false, device(KEYS).get("connecting"));
        // The latest write on the GATT is the init packet, sent after notifications were set up.
        assertArrayEquals(MainActivity.BLE_INIT_COMMAND, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void sendPacketsWritesEachNonEmptyPacketUnchangedOneAtATime() throws Exception {
        BluetoothGatt gatt = connectKeys();
        // Collects each packet the GATT accepted, in order. It starts empty because the init
        // packet went out before this callback was installed.
        List<byte[]> written = new ArrayList<>();
        // As on a device, an accepted write stays in flight, and GATT refuses the next as busy
        // until the app's callback hears that it completed.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // This callback takes the place of the app's GattEventCallback, so the app hears
                // of a completed write only when the test calls gattCallback itself.
                written.add(characteristic.getValue());
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            }
        });
        byte[] noteOn = {-128, -128, -112, 60, 100};
        byte[] noteOff = {-128, -127, -128, 60, 0};
        // Three packets go in but the empty one is dropped, so the answer counts 2. noteOn is
        // written, and noteOff stays queued behind the busy GATT.
        assertEquals(2, host.midi("sendPackets", Map.of("id", KEYS, "packets", List.of(noteOn, new byte[0], noteOff))).value());
        assertEquals(1, written.size());
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Completing the write through the app's callback makes send take noteOff from the queue
        // and write it.
        host.activity.gattCallback.onCharacteristicWrite(gatt, (BluetoothGattCharacteristic) host.activity.writeCharacteristics.get(KEYS), 0);
        assertEquals(2, written.size());
        assertArrayEquals(noteOn, written.get(0));
        assertArrayEquals(noteOff, written.get(1));
        // PAD is not connected, so no packet counts and the answer is 0.
        assertEquals(0, host.midi("sendPackets", Map.of("id", PAD, "packets", List.of(noteOn))).value());
    }

    @Test
    public void disconnectForgetsTheDeviceAndStopScanStops() throws Exception {
        BluetoothGatt gatt = connectKeys();
        assertEquals(true, host.midi("disconnect", Map.of("id", KEYS)).value());
        assertForgotten(gatt);

        assertEquals(true, host.midi("stopScan", null).value());
        assertEquals(false, state().get("scanning"));
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void aDeviceThatDisconnectsIsForgotten() throws Exception {
        BluetoothGatt gatt = connectKeys();
        // The device ending the link reaches onConnectionStateChange as STATE_DISCONNECTED, which
        // removes its entries and closes the GATT.
        shadowOf(gatt).notifyDisconnection(KEYS);
        host.settle();
        assertForgotten(gatt);
    }

    @Test
    public void closingTheActivityStopsTheScanAndClosesEveryGatt() throws Exception {
        BluetoothGatt gatt = connectKeys();
        // Closing the activity, with no channel call, must stop the scan and close each GATT that
        // connect opened.
        host.controller.pause().stop().destroy();
        assertTrue(scanner().getActiveScans().isEmpty());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
