/*
 * Tests how the files channel imports music. The picker intents the activity starts are answered
 * through onActivityResult, with PickedDocuments serving the picked documents. MediaStore is
 * answered by MediaRows under the "media" authority, and permission requests are answered through
 * onRequestPermissionsResult. A pick must be answered with the same request code the picker was
 * started with: 4101 for files and 4102 for folders. Permission requests use 4103.
 */
package com.obvanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MusicImportTest {
    /**
     * This permission is granted through the shadow application wherever MediaStore music should
     * be listed.
     */
    private static final String READ_MEDIA_AUDIO = "android.permission.READ_MEDIA_AUDIO";
    private AppHost host;

    @Before
    public void launch() {
        // The provider must be registered before launch so that the URIs built by
        // PickedDocuments.document and tree resolve when the app opens them.
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
        host = AppHost.launch();
    }

    /**
     * Starts the call, takes the picker the activity started for a result and checks its request
     * code. It then answers with RESULT_OK and the picked intent, or RESULT_CANCELED when picked
     * is null. host.settle() runs before the reply is handed back so that the result has been
     * processed.
     */
    private AppHost.Reply pick(String method, int requestCode, Intent picked) throws Exception {
        AppHost.Reply reply = host.files(method, null);
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        host.activity.onActivityResult(requestCode, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        host.settle();
        return reply;
    }

    @Test
    public void pickAudioFilesCopiesThePickedAudioIntoImportedMusic() throws Exception {
        Intent picked = new Intent();
        // Three documents are picked, but only a.mp3 and b.FLAC arrive. They land flat in
        // ImportedMusic without their Set folder, and the FLAC keeps its upper-case extension.
        picked.setClipData(ClipData.newRawUri(null, PickedDocuments.document("Set/a.mp3")));
        picked.getClipData().addItem(new ClipData.Item(PickedDocuments.document("b.FLAC")));
        picked.getClipData().addItem(new ClipData.Item(PickedDocuments.document("Set/notes.txt")));
        AppHost.Reply reply = pick("pickAudioFiles", 4101, picked);

        File imported = new File(host.activity.getFilesDir(), "ImportedMusic");
        assertEquals(Arrays.asList(new File(imported, "a.mp3").getAbsolutePath(), new File(imported, "b.FLAC").getAbsolutePath()), reply.value());
        assertArrayEquals(PickedDocuments.content("b.FLAC"), Files.readAllBytes(new File(imported, "b.FLAC").toPath()));
        // notes.txt is reported by PickedDocuments as audio/mpeg, like every dotted name, yet is
        // not copied.
        assertEquals(2, imported.list().length);
    }

    @Test
    public void pickAudioFilesAsksForAudioAndAnswersCancelAndSupersededPicksEmpty() throws Exception {
        // This call gets no result of its own. The second call below supersedes it, so it is
        // answered with an empty list.
        AppHost.Reply first = host.files("pickAudioFiles", null);
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("audio/*"));

        // The first picker was already taken at the line above, so pick finds the second call's
        // picker and cancels it, which also answers empty.
        AppHost.Reply second = pick("pickAudioFiles", 4101, null);
        assertEquals(List.of(), first.value());
        assertEquals(List.of(), second.value());
    }

    @Test
    public void pickAudioFolderImportsTheTreeAndListsItAmongTheMusicRoots() throws Exception {
        // The tree "Set" holds a.mp3, notes.txt and Sub/c.wav. The imported folder ends up with
        // a.mp3 and c.wav, so the nested file is flattened and the text file is dropped.
        AppHost.Reply reply = pick("pickAudioFolder", 4102, new Intent().setData(PickedDocuments.tree("Set")));
        String folder = (String) ((List) reply.value()).get(0);
        // File.list gives no fixed order, so the names are sorted before comparing.
        assertEquals(Arrays.asList("a.mp3", "c.wav"), Arrays.asList(sorted(new File(folder).list())));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(host.activity).getNextStartedActivity().getAction());

        // Inbox has no children, so importing it answers an empty list.
        assertEquals(List.of(), pick("pickAudioFolder", 4102, new Intent().setData(PickedDocuments.tree("Inbox"))).value());

        shadowOf(host.activity.getApplication()).grantPermissions(READ_MEDIA_AUDIO);
        // Once permission is granted, the imported folder is listed second among the roots, right
        // after ImportedMusic.
        assertEquals(folder, ((List) host.files("getPlatformMusicRoots", null).value()).get(1));
    }

    /**
     * Sorts the array in place and returns that same array.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void getPlatformMusicRootsListsFoldersThenReadableMediaStoreMusic() throws Exception {
        File track = new File(host.activity.getCacheDir(), "track.mp3");
        Files.write(track.toPath(), new byte[]{1});
        // One row points at a real one-byte file, and the other points at a path that does not
        // exist.
        MediaRows.paths = new String[]{track.getAbsolutePath(), "/missing/gone.mp3"};
        // "media" is MediaStore's authority, so the app's audio query is answered by MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        shadowOf(host.activity.getApplication()).grantPermissions(READ_MEDIA_AUDIO);

        List roots = (List) host.files("getPlatformMusicRoots", null).value();
        // The app folders come first, then the public Music and Downloads folders, then the
        // MediaStore tracks that exist on disk. "/missing/gone.mp3" is left out.
        assertEquals(Arrays.asList(
                new File(host.activity.getFilesDir(), "ImportedMusic").getAbsolutePath(),
                host.activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                track.getAbsolutePath()), roots);
    }

    @Test
    public void getPlatformMusicRootsAsksForThePermissionAndAnswersWhenRefused() throws Exception {
        // Without the permission, the call requests it with code 4103 and gives no reply yet.
        AppHost.Reply reply = host.files("getPlatformMusicRoots", null);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(4103, request.requestCode);
        assertArrayEquals(new String[]{READ_MEDIA_AUDIO}, request.requestedPermissions);
        assertTrue(reply.values.isEmpty());

        // -1 is PackageManager.PERMISSION_DENIED. Even when refused, the call still answers, with
        // ImportedMusic first in the list.
        host.activity.onRequestPermissionsResult(4103, request.requestedPermissions, new int[]{-1});
        host.settle();
        assertEquals(new File(host.activity.getFilesDir(), "ImportedMusic").getAbsolutePath(), ((List) reply.value()).get(0));
    }

    /** MediaStore's audio table: the _data column of the music rows. */
    public static final class MediaRows extends PickedDocuments {
        /**
         * Set by each test before the provider is registered, and shared by every MediaRows
         * instance.
         */
        static String[] paths;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each row holds just one value, so the projection must have exactly one column, or
            // MatrixCursor.addRow throws IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }
    }
}
