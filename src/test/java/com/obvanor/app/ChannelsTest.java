/*
 * Tests the app's "files" and "midi" method channels by calling them through AppHost and checking
 * each reply's value or error code and the intents the activity started. The tests also cover
 * argument shapes, blank and missing input, and calls to unknown methods or channels.
 */
package com.obvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    @Test
    public void getAppPathsMakesTheSupportDirAndNamesThePlatform() throws Exception {
        AppHost host = AppHost.launch();
        // The reply's value is read as a Map from names to path and device strings.
        Map paths = (Map) host.files("getAppPaths", null).value();
        // The support directory is "obvanor" under the internal files dir, and the isDirectory
        // check shows that getAppPaths creates it.
        File support = new File(host.activity.getFilesDir(), "obvanor");
        assertEquals(support.getAbsolutePath(), paths.get("appSupportDir"));
        assertTrue(support.isDirectory());
        assertEquals(host.activity.getCacheDir().getAbsolutePath(), paths.get("tempDir"));
        // documentsDir is the app-specific external "Music" directory, not the public one.
        assertEquals(host.activity.getExternalFilesDir("Music").getAbsolutePath(), paths.get("documentsDir"));
        assertEquals("android", paths.get("platform"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, paths.get("deviceName"));
    }

    @Test
    public void openExternalUrlStartsAViewOfTheTrimmedUrl() throws Exception {
        AppHost host = AppHost.launch();
        assertEquals(true, host.files("openExternalUrl", Map.of("url", "  https://example.com/a ")).value());
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/a"), view.getData());

        // The arguments may also come as a JSONObject rather than a Map.
        assertEquals(true, host.files("openExternalUrl", new JSONObject().put("url", "https://example.com/b")).value());
        // A URL that is empty after trimming, or no arguments at all, answers false and starts
        // nothing.
        assertEquals(false, host.files("openExternalUrl", Map.of("url", "   ")).value());
        assertEquals(false, host.files("openExternalUrl", null).value());
        // A bare string argument is answered with error code "error", the code
        // BaseActivity.deliver uses when a handler throws a RuntimeException.
        assertEquals("error", host.files("openExternalUrl", "https://example.com").errorCode);
    }

    @Test
    public void midiIsSupportedAndOpensTheBluetoothSettings() throws Exception {
        AppHost host = AppHost.launch();
        assertEquals(true, host.midi("isSupported", null).value());
        assertEquals(true, host.midi("openSystemBluetoothMidi", null).value());
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownMethodsAndChannelsAreNotImplemented() throws Exception {
        AppHost host = AppHost.launch();
        // isSupported belongs only to the midi channel and getAppPaths only to files, so crossing
        // them answers notImplemented, as BaseActivity.deliver also does for a channel with no
        // handler.
        assertTrue(host.files("isSupported", null).notImplemented);
        assertTrue(host.midi("getAppPaths", null).notImplemented);
        assertTrue(host.call("com.obvanor.app/other", "state", null).notImplemented);
    }
}
