/*
 * Lists the music roots on ioExecutor, for getPlatformMusicRoots when the read permission is held
 * and for the answer to its permission request, and answers on the main thread.
 */
package unnamed;

import com.obvanor.app.MainActivity;

import java.util.List;

public final class ActivityTask implements Runnable {
   public final MainActivity activity;
   public final MethodResult result;

   public ActivityTask(MainActivity activity, MethodResult result) {
      this.activity = activity;
      this.result = result;
   }

   @Override
   public final void run() {
      List paths = activity.collectMusicPaths();
      activity.mainHandler.post(() -> result.success(paths));
   }
}
