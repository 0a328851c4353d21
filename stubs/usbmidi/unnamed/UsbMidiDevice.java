/*
 * Stands in for one USB MIDI device attached to UsbMidiHost: the server behind its MidiDevice.
 * The input port that the app writes to is a file's descriptor, and the device reads the MIDI
 * bytes back out of the packets that MidiInputPort wrote there.
 */
package unnamed;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public final class UsbMidiDevice extends Binder implements IMidiDeviceServer {
   public final MidiDeviceInfo info;
   public boolean portClosed;
   public boolean closed;
   private final File port;
   private FileOutputStream portStream;

   UsbMidiDevice(MidiDeviceInfo info) throws IOException {
      this.info = info;
      port = File.createTempFile("usb-midi-" + info.getId(), ".port");
      port.deleteOnExit();
   }

   @Override
   public FileDescriptor openInputPort(IBinder token, int portNumber) {
      try {
         portStream = new FileOutputStream(port);
         return portStream.getFD();
      } catch (IOException e) {
         return null;
      }
   }

   @Override
   public FileDescriptor openOutputPort(IBinder token, int portNumber) {
      return null;
   }

   @Override
   public void closePort(IBinder token) {
      portClosed = true;
   }

   @Override
   public void closeDevice() {
      closed = true;
   }

   @Override
   public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) {
      return 0;
   }

   @Override
   public MidiDeviceInfo getDeviceInfo() {
      return info;
   }

   @Override
   public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
   }

   @Override
   public IBinder asBinder() {
      return this;
   }

   /**
    * The MIDI bytes that reached the input port. Each packet is a type byte, whole
    * MIDI messages, and an 8-byte timestamp; a message's length follows from its status byte, and
    * SysEx runs up to F7.
    */
   public byte[] received() throws IOException {
      byte[] packets = Files.readAllBytes(port.toPath());
      ByteArrayOutputStream midi = new ByteArrayOutputStream();
      int index = 0;
      while (index < packets.length) {
         index++;
         while (index < packets.length && (packets[index] & 0x80) != 0) {
            int length = messageLength(packets, index);
            midi.write(packets, index, length);
            index += length;
         }
         index += 8;
      }

      return midi.toByteArray();
   }

   private static int messageLength(byte[] bytes, int start) {
      int status = bytes[start] & 0xff;
      if (status == 0xf0) {
         int end = start;
         while ((bytes[end] & 0xff) != 0xf7) {
            end++;
         }
         return end - start + 1;
      }
      if (status >= 0xf4) {
         return 1;
      }
      if (status == 0xf1 || status == 0xf3 || (status & 0xe0) == 0xc0) {
         return 2;
      }
      return 3;
   }
}
