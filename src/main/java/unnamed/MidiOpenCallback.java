/*
 * Receives a USB MIDI device that openUsbMidiDevice opened, on the main thread: keeps the device and
 * its first ports on the activity, lists it as connected and sends it INIT_COMMAND.
 */
package unnamed;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;

import com.obvanor.app.MainActivity;

public final class MidiOpenCallback implements MidiManager.OnDeviceOpenedListener {
   public final MainActivity activity;
   public final String deviceId;
   public final String deviceName;
   public final MidiDeviceInfo info;

   public MidiOpenCallback(MainActivity activity, String deviceId, String deviceName, MidiDeviceInfo info) {
      this.activity = activity;
      this.deviceId = deviceId;
      this.deviceName = deviceName;
      this.info = info;
   }

   /**
    * A failed open hands over null and changes nothing.
    */
   @Override
   public final void onDeviceOpened(MidiDevice device) {
      if (device == null) {
         return;
      }

      activity.midiDevices.put(deviceId, device);
      MidiInputPort inputPort = info.getInputPortCount() > 0 ? device.openInputPort(0) : null;
      if (inputPort != null) {
         activity.midiInputPorts.put(deviceId, inputPort);
      }

      MidiOutputPort outputPort = info.getOutputPortCount() > 0 ? device.openOutputPort(0) : null;
      if (outputPort != null) {
         activity.midiOutputPorts.put(deviceId, outputPort);
      }

      activity.usbDeviceNames.put(deviceId, deviceName);
      activity.connectedIds.add(deviceId);
      if (inputPort != null) {
         try {
            inputPort.send(MainActivity.INIT_COMMAND, 0, MainActivity.INIT_COMMAND.length);
         } catch (Exception e) {
         }
      }

      activity.scheduleRefresh();
   }
}
