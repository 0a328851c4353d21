/*
 * Trims the text that the channels are handed, handing on to kotlin-stdlib.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class StringUtil {
   private StringUtil() {
   }

   /**
    * The text without leading and trailing whitespace.
    */
   public static CharSequence trim(CharSequence text) {
      return StringsKt.trim(text);
   }
}
