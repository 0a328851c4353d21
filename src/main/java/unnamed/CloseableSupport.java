/*
 * Closes a cursor or stream after a failure without hiding that failure, handing on to
 * kotlin-stdlib.
 */
package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class CloseableSupport {
   private CloseableSupport() {
   }

   /**
    * Closes closeable; a failure while closing is added to cause as a suppressed exception.
    */
   public static void closeFinally(Closeable closeable, Throwable cause) {
      CloseableKt.closeFinally(closeable, cause);
   }
}
