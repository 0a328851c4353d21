/*
 * The base of the channel handlers: keeps the number that it is built with, as MidiBridgeHandler
 * keeps its kind.
 */
package unnamed;

public abstract class ChannelHandlerBase {
   public final int kind;

   protected ChannelHandlerBase(int kind) {
      this.kind = kind;
   }
}
