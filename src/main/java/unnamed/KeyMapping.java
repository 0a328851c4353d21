/*
 * One entry of a KeyMapGroup: a usage id that KeyMaps.usageMap yields, and its value.
 */
package unnamed;

public final class KeyMapping {
   public final long usage;
   public final long value;

   public KeyMapping(long usage, long value) {
      this.usage = usage;
      this.value = value;
   }
}
