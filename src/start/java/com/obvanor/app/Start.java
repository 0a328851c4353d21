/*
 * README's start. It runs MainActivity under Robolectric, the Android host, with Bluetooth on and
 * one USB MIDI device named Keys attached through the UsbMidiHost stand-in, listens to the state
 * stream, and delivers the calls given on its command line in order: a channel (files or midi), a
 * method and, where the method takes them, its arguments as JSON, where an array of numbers stands
 * for a byte array. "allow PERMISSION" names a permission that the user allows when the app asks
 * for it; others are refused. A picker that the app starts is cancelled, as no document provider
 * runs here. Each reply, each state event and each activity started is printed.
 */
package com.obvanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.MethodCall;
import unnamed.MethodResult;
import unnamed.UsbMidiDevice;
import unnamed.UsbMidiHost;

public final class Start {
    private static final List<String> CHANNELS = List.of("files", "midi", "allow");

    public static void main(String[] args) {
        System.setProperty("obvanor.start", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private final Set<String> allowed = new HashSet<>();
        private ShadowActivity.PermissionsRequest answered;

        @Test
        public void run() throws Exception {
            Bundle properties = new Bundle();
            properties.putString("name", "Keys");
            UsbMidiDevice keys = UsbMidiHost.install().attach(1, properties);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(activity.getBluetoothAdapter()).setEnabled(true);
            activity.onListen(event -> System.out.println("state event: " + JSONObject.wrap(event)));
            settle(activity);

            List<Object> tokens = new ArrayList<>();
            JSONTokener tokener = new JSONTokener(System.getProperty("obvanor.start").trim());
            while (tokener.more()) {
                tokens.add(tokener.nextValue());
            }
            for (int i = 0; i + 1 < tokens.size(); ) {
                String channel = tokens.get(i++).toString();
                String method = tokens.get(i++).toString();
                if (channel.equals("allow")) {
                    allowed.add(method);
                    continue;
                }
                Object arguments = i < tokens.size() && !CHANNELS.contains(tokens.get(i)) ? fromJson(tokens.get(i++)) : null;
                activity.deliver("com.obvanor.app/" + channel, new MethodCall(method, arguments), new Printer(channel + " " + method));
                settle(activity);
            }
            System.out.println("usb_midi_1 received:" + hex(keys.received()));
        }

        /**
         * Plays the user and the system: answers a permission request and a started picker, then
         * lets the background tasks and the main thread finish their work.
         */
        private void settle(MainActivity activity) throws Exception {
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    String permission = request.requestedPermissions[i];
                    if (allowed.contains(permission)) {
                        shadowOf(activity.getApplication()).grantPermissions(permission);
                    } else {
                        results[i] = -1;
                    }
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
                System.out.println("activity started: " + started.getAction() + (started.getData() != null ? " " + started.getData() : ""));
            }
            for (ShadowActivity.IntentForResult picker; (picker = shadow.getNextStartedActivityForResult()) != null; ) {
                activity.onActivityResult(picker.requestCode, 0, null);
            }
            activity.ioExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static final class Printer implements MethodResult {
        private final String call;

        Printer(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            System.out.println(call + " -> " + JSONObject.wrap(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println(call + " -> error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println(call + " -> not implemented");
        }
    }

    /**
     * JSON objects become maps and arrays become lists, except that an array of numbers becomes a
     * byte array, as Flutter's codec hands one over.
     */
    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            byte[] bytes = new byte[array.length()];
            boolean numbers = array.length() > 0;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
                numbers &= array.get(i) instanceof Number;
                bytes[i] = (byte) array.optInt(i);
            }
            return numbers ? bytes : list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(String.format(" %02X", value));
        }
        return text.toString();
    }
}
