/*
 * Marks a handler of the app's message channels.
 */
package unnamed;

public interface ChannelHandler {
}
