/*
 * The API 33 characteristic write, which hands the bytes over with the call.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class BluetoothGattCompat {
   private BluetoothGattCompat() {
   }

   /**
    * Writes value to the characteristic without response and returns the status code of the call.
    */
   public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
      return gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
   }
}
