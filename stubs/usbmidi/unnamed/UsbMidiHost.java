/*
 * Stands in for Android's MIDI service, which Robolectric lacks, and for the USB MIDI devices
 * attached to it; no device is rebuilt. It is registered as the "midi" binder service, so that
 * Android's own MidiManager, MidiDevice and MidiInputPort run unchanged over it.
 */
package unnamed;

import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

public final class UsbMidiHost extends IMidiManager.Default {
   private final List<UsbMidiDevice> devices = new ArrayList<>();
   private final List<IMidiDeviceListener> listeners = new ArrayList<>();

   /**
    * Registers a new host as the MIDI service; do it before the activity is created.
    */
   public static UsbMidiHost install() {
      UsbMidiHost host = new UsbMidiHost();
      ShadowServiceManager.addBinderService("midi", IMidiManager.class, host);
      return host;
   }

   /**
    * Attaches a USB device with one input port and the given properties (name, product), and
    * tells the listening MidiManagers.
    */
   public UsbMidiDevice attach(int id, Bundle properties) throws IOException, RemoteException {
      MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 1, 0, new String[]{"input"}, new String[0], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
      UsbMidiDevice device = new UsbMidiDevice(info);
      devices.add(device);
      for (IMidiDeviceListener listener : listeners) {
         listener.onDeviceAdded(info);
      }

      return device;
   }

   @Override
   public MidiDeviceInfo[] getDevices() {
      MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
      for (int i = 0; i < infos.length; i++) {
         infos[i] = devices.get(i).info;
      }

      return infos;
   }

   @Override
   public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
      listeners.add(listener);
   }

   /**
    * Answers at once, with the device's server and the device itself as the device token.
    */
   @Override
   public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
      for (UsbMidiDevice device : devices) {
         if (device.info.getId() == info.getId()) {
            callback.onDeviceOpened(device, device);
            return;
         }
      }

      callback.onDeviceOpened(null, null);
   }

   @Override
   public void closeDevice(IBinder clientToken, IBinder deviceToken) {
      ((UsbMidiDevice) deviceToken).closed = true;
   }
}
