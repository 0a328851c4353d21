/*
 * Copies what a picker returned into app storage on ioExecutor and answers on the main thread
 * with the paths it made. Picked files go to the ImportedMusic folder that collectMusicPaths lists
 * first; a picked document tree goes to a folder of its own, which is remembered in the
 * preferences that collectMusicPaths reads.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.obvanor.app.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;

public final class ImportTask implements Runnable {
   public final MainActivity activity;
   public final List<Uri> uris;
   public final Uri treeUri;
   public final MethodResult callback;

   /**
    * Imports the files picked by pickAudioFiles.
    */
   public ImportTask(MainActivity activity, List<Uri> uris, MethodResult callback) {
      this.activity = activity;
      this.uris = uris;
      this.treeUri = null;
      this.callback = callback;
   }

   /**
    * Imports the folder picked by pickAudioFolder.
    */
   public ImportTask(Uri treeUri, MainActivity activity, MethodResult callback) {
      this.activity = activity;
      this.uris = null;
      this.treeUri = treeUri;
      this.callback = callback;
   }

   @Override
   public final void run() {
      List<String> paths = treeUri == null ? importFiles() : importFolder();
      activity.mainHandler.post(() -> callback.success(paths));
   }

   /**
    * A URI that is skipped or fails to copy adds no path.
    */
   private List<String> importFiles() {
      File dir = new File(activity.getFilesDir(), "ImportedMusic");
      dir.mkdirs();
      List<String> paths = new ArrayList<>();
      for (Uri uri : uris) {
         File copy = activity.copyUriToFile(uri, dir, null);
         if (copy != null) {
            paths.add(copy.getAbsolutePath());
         }
      }

      return paths;
   }

   /**
    * The folder is named after the last part of the tree's document id, as in primary:Music/Set;
    * it is remembered only when anything was copied into it.
    */
   private List<String> importFolder() {
      String treeId = DocumentsContract.getTreeDocumentId(treeUri);
      String name = treeId.substring(Math.max(treeId.lastIndexOf('/'), treeId.lastIndexOf(':')) + 1);
      File dir = new File(new File(activity.getFilesDir(), "ImportedFolders"), name.isEmpty() ? "Folder" : name);
      dir.mkdirs();
      if (activity.importDocumentTree(treeUri, treeId, dir, 0) == 0) {
         return EmptyList.INSTANCE;
      }

      SharedPreferences preferences = activity.getSharedPreferences("obvanor_saf_folders_v1", Context.MODE_PRIVATE);
      Set<String> dirs = new LinkedHashSet<>(preferences.getStringSet("persisted_imported_dirs", EmptySet.INSTANCE));
      dirs.add(dir.getAbsolutePath());
      preferences.edit().putStringSet("persisted_imported_dirs", dirs).apply();
      return CollectionsKt.listOf(dir.getAbsolutePath());
   }
}
