/*
 * Stands in for the Flutter engine, which is not in this repository: answers the calls that arrive
 * on one method channel.
 */
package unnamed;

public interface MethodHandler {
   void handle(MethodCall call, MethodResult result);
}
