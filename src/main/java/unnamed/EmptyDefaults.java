/*
 * Empty values used where a stored collection is missing.
 */
package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class EmptyDefaults {
   public static final Set<String> EMPTY_SET = SetsKt.emptySet();

   private EmptyDefaults() {
   }
}
