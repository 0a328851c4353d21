/*
 * The mappings of one modifier group in KeyMaps.layers, under its meta-state mask.
 */
package unnamed;

public final class KeyMapGroup {
   public final int metaState;
   public final KeyMapping[] mappings;

   public KeyMapGroup(int metaState, KeyMapping[] mappings) {
      this.metaState = metaState;
      this.mappings = mappings;
   }
}
