/*
 * Checks three pieces on their own: the KeyMaps lookup tables, EmptyContext acting as a coroutine
 * context element, and the kind that BaseBridgeHandler is built with.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class PiecesTest {
   @Test
   public void keyMapsLookUpScanCodesAndModifierGroups() {
      // usageMap maps Long keys to Long values. Keys 256 and 288 share one value, and -1 has no
      // entry.
      assertEquals(Long.valueOf(458756L), KeyMaps.usageMap.get(30L));
      assertEquals(Long.valueOf(392961L), KeyMaps.usageMap.get(256L));
      assertEquals(Long.valueOf(392961L), KeyMaps.usageMap.get(288L));
      assertNull(KeyMaps.usageMap.get(-1L));
      // There are three layers, whose metaState values in order are 4096, 1 and 2.
      assertEquals(3, KeyMaps.layers.length);
      assertEquals(4096, KeyMaps.layers[0].metaState);
      assertEquals(1, KeyMaps.layers[1].metaState);
      assertEquals(2, KeyMaps.layers[2].metaState);
      KeyMapping[] control = KeyMaps.layers[0].mappings;
      assertEquals(2, control.length);
      // The first mapping of layer 0 uses the same value that usageMap gives for 29.
      assertEquals(KeyMaps.usageMap.get(29L).longValue(), control[0].usage);
      assertEquals(8589934849L, control[1].value);
   }

   @Test
   public void emptyContextIsItsOwnKey() {
      EmptyContext context = EmptyContext.INSTANCE;
      CoroutineContext.Key otherKey = new CoroutineContext.Key<>() {
      };
      CoroutineContext.Element other = new AbstractCoroutineContextElement(otherKey) {
      };
      // EmptyContext is its own key, so get returns it for that key and null for any other.
      assertSame(context, context.get(context));
      assertNull(context.get(otherKey));
      // Removing its own key leaves Kotlin's EmptyCoroutineContext, and removing an unrelated key
      // leaves the same instance.
      assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(context));
      assertSame(context, context.minusKey(otherKey));

      List<Object> visits = new ArrayList<>();
      // fold visits exactly one element, the context itself, so one "+" is appended to "initial".
      assertEquals("initial+", context.fold("initial", (acc, element) -> {
         visits.add(element);
         return acc + "+";
      }));
      assertEquals(List.of(context), visits);

      CoroutineContext both = context.plus(other);
      // After plus, both elements can still be found by their keys.
      assertSame(context, both.get(context));
      assertSame(other, both.get(otherKey));
      // Adding EmptyCoroutineContext returns the same instance unchanged.
      assertSame(context, context.plus(EmptyCoroutineContext.INSTANCE));
   }

   @Test
   public void bridgeHandlersAreBuiltWithZero() {
      // An anonymous subclass is enough here, and its kind starts at 0.
      BaseBridgeHandler handler = new BaseBridgeHandler() {
      };
      assertEquals(0, handler.kind);
   }
}
