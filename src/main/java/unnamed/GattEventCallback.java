/*
 * Follows each GATT connection that connect opens: marks the device connected, finds its MIDI
 * characteristic for sendPackets, turns on its notifications and sends it the init packet, writes
 * the packets queued for it one at a time, and forgets the device when it disconnects.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import com.obvanor.app.MainActivity;

import java.util.ArrayDeque;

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
         activity.writeCharacteristics.remove(deviceId);
         activity.queuedPackets.remove(deviceId);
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
         activity.queuedPackets.put(gatt.getDevice().getAddress(), new ArrayDeque());
         activity.writeCharacteristics.put(gatt.getDevice().getAddress(), characteristic);
         gatt.setCharacteristicNotification(characteristic, true);
         BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID);
         // API 33 and later pass the value with the write; older versions put it on the descriptor
         // first.
         boolean writing = false;
         if (descriptor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            writing = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
         } else if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            writing = gatt.writeDescriptor(descriptor);
         }

         if (!writing) {
            send(gatt, characteristic, MainActivity.BLE_INIT_COMMAND);
         }
      }

      activity.scheduleRefresh();
   }

   @Override
   public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      if (MainActivity.CLIENT_CONFIG_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
         send(gatt, descriptor.getCharacteristic(), MainActivity.BLE_INIT_COMMAND);
      }
   }

   @Override
   public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      send(gatt, characteristic, null);
   }

   /**
    * Queues packet, when one is given, behind the device's other packets and writes the first of
    * them. GATT refuses a write while another is in flight, so a refused packet stays first and
    * goes out from onCharacteristicWrite once the write in flight completes. Returns false when the
    * device has no queue, as it is not connected.
    */
   public final boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] packet) {
      ArrayDeque queue = (ArrayDeque) activity.queuedPackets.get(gatt.getDevice().getAddress());
      if (queue == null) {
         return false;
      }

      synchronized (queue) {
         if (packet != null) {
            queue.add(packet);
         }

         byte[] bytes = (byte[]) queue.poll();
         if (bytes == null) {
            return true;
         }

         // API 33 and later use the value-passing write. Older versions set the write type to write
         // without response and put the bytes on the characteristic before writing it.
         boolean accepted;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = gatt.writeCharacteristic(characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS;
         } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            characteristic.setValue(bytes);
            accepted = gatt.writeCharacteristic(characteristic);
         }

         if (!accepted) {
            queue.addFirst(bytes);
         }
      }

      return true;
   }
}
