/*
 * Builds the maps and sets that the activity and the handlers fill, handing on to kotlin-stdlib's
 * capacity rule.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

public final class MapBuilders {
   private MapBuilders() {
   }

   /**
    * The initial capacity of a hash map or set that holds expectedSize entries without growing.
    */
   public static int mapCapacity(int expectedSize) {
      return MapsKt.mapCapacity(expectedSize);
   }

   /**
    * A map holding the pairs in the order given; a later pair with the same key replaces the value.
    */
   public static Map mapOf(KeyValuePair[] pairs) {
      Map map = new LinkedHashMap(mapCapacity(pairs.length));
      for (KeyValuePair pair : pairs) {
         map.put(pair.key, pair.value);
      }

      return map;
   }
}
