/*
 * Runtime permission checks and requests, made through the activity's own calls.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class PermissionCompat {
   private PermissionCompat() {
   }

   /**
    * 0 when the permission is granted, -1 when it is not.
    */
   public static int checkSelfPermission(Context context, String permission) {
      return context.checkSelfPermission(permission);
   }

   /**
    * The answer arrives in the activity's onRequestPermissionsResult under requestCode.
    */
   public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
      activity.requestPermissions(permissions, requestCode);
   }
}
