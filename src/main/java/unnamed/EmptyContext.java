/*
 * A coroutine context element that serves as its own key, so get returns it, and minusKey removes
 * it, only when asked with itself.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyContext implements Element, Key {
   public static final EmptyContext INSTANCE = new EmptyContext();

   @Override
   public final Element get(Key key) {
      Element element;
      if (Intrinsics.areEqual(this, key)) {
         element = this;
      } else {
         element = null;
      }

      return element;
   }

   @Override
   public final Key getKey() {
      return this;
   }

   /**
    * Removing itself leaves EmptyCoroutineContext; any other key leaves this element unchanged.
    */
   @Override
   public final CoroutineContext minusKey(Key key) {
      CoroutineContext context;
      if (Intrinsics.areEqual(this, key)) {
         context = EmptyCoroutineContext.INSTANCE;
      } else {
         context = this;
      }

      return context;
   }

   /**
    * The fold visits only this element, so operation runs exactly once, with initial.
    */
   @Override
   public final Object fold(Object initial, Function2 operation) {
      return operation.invoke(initial, this);
   }

   @Override
   public final CoroutineContext plus(CoroutineContext context) {
      return CoroutineContext.DefaultImpls.plus(this, context);
   }
}
