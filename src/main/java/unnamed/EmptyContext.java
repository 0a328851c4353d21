/*
 * A coroutine context element that serves as its own key, so get returns it, and minusKey removes
 * it, only when asked with itself.
 */
package unnamed;

public final class EmptyContext implements Element, Key {
   public static final EmptyContext INSTANCE = new EmptyContext();

   @Override
   public final Element get(Key key) {
      Element element;
      if (Equality.areEqual(this, key)) {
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
      if (Equality.areEqual(this, key)) {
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
   public final Object fold(Object initial, Operation operation) {
      return operation.invoke(initial, this);
   }

   @Override
   public final CoroutineContext plus(CoroutineContext context) {
      return CoroutineContextDefaults.plus(this, context);
   }
}
