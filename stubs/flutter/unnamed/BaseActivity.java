/*
 * Stands in for the Flutter engine, which is not in this repository: the activity that hosts the
 * Dart UI. It keeps one MethodHandler per channel name and delivers the Dart side's calls to it,
 * and hands the Dart side's SessionListener over when the state stream is listened to.
 */
package unnamed;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
   private final Map<String, MethodHandler> handlers = new HashMap<>();

   /**
    * Lets handler answer the calls on channel, in place of any handler it had.
    */
   public final void registerChannel(String channel, MethodHandler handler) {
      handlers.put(channel, handler);
   }

   /**
    * Delivers a call from the Dart side. A channel without a handler answers notImplemented, and
    * a handler that throws answers an error.
    */
   public final void deliver(String channel, MethodCall call, MethodResult result) {
      MethodHandler handler = handlers.get(channel);
      if (handler == null) {
         result.notImplemented();
         return;
      }

      try {
         handler.handle(call, result);
      } catch (RuntimeException e) {
         result.error("error", e.getMessage(), null);
      }
   }

   /**
    * Called when the Dart side listens to the state stream; events goes to its listener.
    */
   public void onListen(SessionListener events) {
   }
}
