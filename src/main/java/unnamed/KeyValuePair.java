/*
 * One key and its value, handed to MapBuilders.mapOf to build the maps that the channels answer
 * with.
 */
package unnamed;

public final class KeyValuePair {
   public final Object key;
   public final Object value;

   public KeyValuePair(Object key, Object value) {
      this.key = key;
      this.value = value;
   }
}
