/*
 * Drives MainActivity in tests the way the Dart side would. A host is built around a UsbMidiHost,
 * so tests can attach USB MIDI devices, and it keeps in events every state event the activity
 * sends to its stream listener. Each call delivers a MethodCall on a channel and then settles, so
 * that answers which background tasks post back to the main thread are already in the returned
 * Reply when a test reads it.
 */
package com.obvanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.MethodCall;
import unnamed.MethodResult;
import unnamed.UsbMidiHost;

/**
 * MainActivity created as the program creates it, with a MIDI service of its own, and the Dart
 * side's calls delivered over the channels that it registers.
 */
final class AppHost {
    final UsbMidiHost midi;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<Object> events = new ArrayList<>();

    AppHost(UsbMidiHost midi) {
        this.midi = midi;
        // The controller is kept so that tests can drive the rest of the lifecycle, as BleMidiTest
        // does with pause, stop and destroy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.onListen(events::add);
    }

    static AppHost launch() {
        return new AppHost(UsbMidiHost.install());
    }

    Reply files(String method, Object arguments) throws Exception {
        return call(MainActivity.FILES_CHANNEL, method, arguments);
    }

    Reply midi(String method, Object arguments) throws Exception {
        return call(MainActivity.MIDI_CHANNEL, method, arguments);
    }

    Reply call(String channel, String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        activity.deliver(channel, new MethodCall(method, arguments), reply);
        settle();
        return reply;
    }

    /** Lets the background tasks finish and the main thread run what they posted. */
    void settle() throws Exception {
        // Blocks until an empty task submitted to ioExecutor has run. The main looper is then
        // idled, so what background tasks posted to it, such as their answers, runs before the
        // caller looks.
        activity.ioExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final class Reply implements MethodResult {
        final List<Object> values = new ArrayList<>();
        String errorCode;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            values.add(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        /** The one answer given. */
        Object value() {
            // Zero or several successes fail with everything that was recorded, so an error-only
            // reply shows its error code in the message.
            if (values.size() != 1) {
                throw new AssertionError("answers: " + values + ", error " + errorCode + ", notImplemented " + notImplemented);
            }
            return values.get(0);
        }
    }
}
