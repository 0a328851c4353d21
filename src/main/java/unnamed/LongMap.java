/*
 * A map from long keys to long values, for the key tables in KeyMaps; java.util does the work.
 */
package unnamed;

import java.util.HashMap;

public final class LongMap {
   private final HashMap<Long, Long> entries;

   public LongMap() {
      this(0);
   }

   public LongMap(int capacity) {
      entries = new HashMap<>(MapBuilders.mapCapacity(capacity));
   }

   public void put(long key, long value) {
      entries.put(key, value);
   }

   /**
    * The value stored for key, or null when there is none.
    */
   public Long get(long key) {
      return entries.get(key);
   }
}
