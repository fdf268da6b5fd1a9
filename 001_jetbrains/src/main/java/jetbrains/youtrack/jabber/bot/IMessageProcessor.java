/*
 * A single-method callback that lets each processor accept or decline a bot message.
 */
package jetbrains.youtrack.jabber.bot;

/**
 * Handles a message sent to the Jabber bot; true when the message was handled.
 */
public interface IMessageProcessor {
  boolean tryProcess(String message);
}
