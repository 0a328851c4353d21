/*
 * Abstract base whose only work is passing 0 to ChannelHandlerBase's constructor.
 */
package unnamed;

public abstract class BaseBridgeHandler extends ChannelHandlerBase implements ChannelHandler {
   protected BaseBridgeHandler() {
      super(0);
   }
}
