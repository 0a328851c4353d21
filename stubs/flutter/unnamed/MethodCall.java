/*
 * Stands in for the Flutter engine, which is not in this repository: a call from the Dart side on a
 * method channel, with the method's name and its arguments.
 */
package unnamed;

public final class MethodCall {
   public final String method;
   public final Object arguments;

   public MethodCall(String method, Object arguments) {
      this.method = method;
      this.arguments = arguments;
   }
}
