/*
 * Tests the app's USB MIDI handling over a UsbMidiHost installed as the "midi" service, with the
 * device "Keys" attached under id 7 before each AppHost is built. The tests check the device list
 * on the midi channel, the bytes that reach each device's input port, and the closing of port and
 * device when the activity is destroyed.
 */
package com.obvanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.UsbMidiDevice;
import unnamed.UsbMidiHost;

@RunWith(RobolectricTestRunner.class)
public class UsbMidiTest {
    private UsbMidiHost midi;
    private UsbMidiDevice keys;

    private static Bundle properties(String key, String value) {
        Bundle properties = new Bundle();
        properties.putString(key, value);
        return properties;
    }

    @Before
    public void attachKeys() throws Exception {
        // The host must be installed before the activity is created, so that MidiManager binds to
        // it.
        midi = UsbMidiHost.install();
        keys = midi.attach(7, properties("name", "Keys"));
    }

    @Test
    public void attachedDevicesAreOpenedListedAndSentTheInitCommand() throws Exception {
        // This device is named through "product" rather than "name".
        UsbMidiDevice synth = midi.attach(8, properties("product", "Synth"));
        AppHost host = new AppHost(midi);
        // This device is attached after the host exists, so it reaches the app through the
        // listener's onDeviceAdded. settle() lets the app open it.
        midi.attach(9, new Bundle());
        host.settle();

        List devices = (List) ((Map) host.midi("state", null).value()).get("devices");
        // The devices are compared as a set because their order is not fixed. A device with
        // neither property is named "USB-OTG MIDI Controller".
        assertEquals(Set.of(
                Map.of("id", "usb_midi_7", "name", "Keys", "rssi", -35, "connected", true, "connecting", false),
                Map.of("id", "usb_midi_8", "name", "Synth", "rssi", -35, "connected", true, "connecting", false),
                Map.of("id", "usb_midi_9", "name", "USB-OTG MIDI Controller", "rssi", -35, "connected", true, "connecting", false)),
                new HashSet<>(devices));
        // Each device the app opened was first sent MainActivity.INIT_COMMAND.
        assertArrayEquals(MainActivity.INIT_COMMAND, keys.received());
        assertArrayEquals(MainActivity.INIT_COMMAND, synth.received());
        assertEquals(true, host.midi("connect", Map.of("id", "usb_midi_7")).value());
    }

    @Test
    public void sendPacketsDeliversThePlainMidiBytes() throws Exception {
        AppHost host = new AppHost(midi);
        byte[] noteOn = {-128, -128, -112, 60, 100};
        byte[] sysex = {-128, -127, -16, 1, -126, -9};
        // From each packet, only the MIDI messages arrive: of the sysex bytes -128, -127, -16, 1,
        // -126, -9, only -16, 1 and -9 reach the port. The reply is 2 for three packets, because
        // the packet {-128, -128} carries no message.
        AppHost.Reply reply = host.midi("sendPackets", Map.of("id", "usb_midi_7", "packets", List.of(noteOn, new byte[]{-128, -128}, sysex)));
        assertEquals(2, reply.value());
        byte[] received = keys.received();
        // The init command sent on open comes first, so it is cut off before comparing.
        assertArrayEquals(new byte[]{-112, 60, 100, -16, 1, -9}, Arrays.copyOfRange(received, MainActivity.INIT_COMMAND.length, received.length));
        // No device with id 8 is attached in this test, so nothing is delivered and the reply is
        // 0.
        assertEquals(0, host.midi("sendPackets", Map.of("id", "usb_midi_8", "packets", List.of(noteOn))).value());
    }

    @Test
    public void closingTheActivityClosesThePortAndTheDevice() throws Exception {
        AppHost host = new AppHost(midi);
        // Destroying the activity makes MidiInputPort call closePort and MidiDevice call
        // closeDevice, each of which sets the flag checked below.
        host.controller.pause().stop().destroy();
        assertTrue(keys.portClosed);
        assertTrue(keys.closed);
    }
}
