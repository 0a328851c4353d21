/*
 * One-element lists, such as the single scan filter, handing on to kotlin-stdlib.
 */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SingletonLists {
   private SingletonLists() {
   }

   public static <T> List<T> listOf(T element) {
      return CollectionsKt.listOf(element);
   }
}
