/*
 * Stands in for the Flutter engine, which is not in this repository: the Dart side's sink for the
 * events of the state stream.
 */
package unnamed;

public interface SessionListener {
   void success(Object event);
}
