/*
 * Receives the BLE scan that startBleScan starts and records each advertising device on the
 * activity, keyed by its address.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.obvanor.app.MainActivity;

public final class ScanResultCallback extends ScanCallback {
   public final MainActivity activity;

   public ScanResultCallback(MainActivity activity) {
      this.activity = activity;
   }

   /**
    * The name is the device's own, else the one in the scan record, else the address.
    */
   @Override
   public final void onScanResult(int callbackType, ScanResult result) {
      BluetoothDevice device = result.getDevice();
      String deviceId = device.getAddress();
      String name = device.getName();
      ScanRecord record = result.getScanRecord();
      if (name == null && record != null) {
         name = record.getDeviceName();
      }

      activity.scannedDevices.put(deviceId, device);
      activity.knownDeviceNames.put(deviceId, name != null ? name : deviceId);
      activity.rssiByDeviceId.put(deviceId, result.getRssi());
      activity.scheduleRefresh();
   }
}
