/*
 * Posted to the main thread by scheduleRefresh: hands the current device state to the Dart side
 * when it listens to the state stream.
 */
package unnamed;

import com.obvanor.app.MainActivity;

public final class RefreshTask implements Runnable {
   public final MainActivity activity;

   public RefreshTask(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      SessionListener listener = activity.sessionListener;
      if (listener != null) {
         listener.success(activity.getBluetoothDevicesState());
      }
   }
}
