/*
 * Follows each GATT connection that connect opens: marks the device connected, finds its MIDI
 * characteristic for sendPackets, turns on its notifications and sends it the init packet, and
 * forgets the device when it disconnects.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.obvanor.app.MainActivity;

public final class GattEventCallback extends BluetoothGattCallback {
   public final MainActivity activity;

   public GattEventCallback(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      String deviceId = gatt.getDevice().getAddress();
      activity.connectingIds.remove(deviceId);
      if (newState == BluetoothProfile.STATE_CONNECTED) {
         activity.connectedIds.add(deviceId);
         gatt.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
         activity.connectedIds.remove(deviceId);
         activity.pendingWrites.remove(deviceId);
         activity.gattByDeviceId.remove(deviceId);
         gatt.close();
      }

      activity.scheduleRefresh();
   }

   /**
    * Notifications are turned on through the client configuration descriptor; the init packet
    * follows once that write is done, since GATT takes one request at a time.
    */
   @Override
   public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
      BluetoothGattService service = gatt.getService(MainActivity.SERVICE_UUID);
      BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(MainActivity.WRITE_CHARACTERISTIC_UUID) : null;
      if (characteristic != null) {
         activity.pendingWrites.put(gatt.getDevice().getAddress(), characteristic);
         gatt.setCharacteristicNotification(characteristic, true);
         BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID);
         if (descriptor == null || gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != 0) {
            BluetoothGattCompat.writeCharacteristic(gatt, characteristic, MainActivity.KEEP_ALIVE_COMMAND);
         }
      }

      activity.scheduleRefresh();
   }

   @Override
   public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      if (MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
         BluetoothGattCompat.writeCharacteristic(gatt, descriptor.getCharacteristic(), MainActivity.KEEP_ALIVE_COMMAND);
      }
   }
}
