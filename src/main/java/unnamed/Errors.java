/*
 * Failures that a handler raises; the channel answers them with an error reply.
 */
package unnamed;

public final class Errors {
   private Errors() {
   }

   /**
    * Throws for call arguments that are neither a Map nor a JSONObject.
    */
   public static void unsupported() {
      throw new UnsupportedOperationException("The call's arguments are neither a Map nor a JSONObject");
   }
}
