/*
 * Stands in for the Flutter engine, which is not in this repository: the reply to one MethodCall,
 * given once.
 */
package unnamed;

public interface MethodResult {
   void success(Object result);

   void error(String errorCode, String errorMessage, Object errorDetails);

   void notImplemented();
}
