/*
 * Turns a chat message and bot state entity into target issues plus a command, or a reply.
 */
package jetbrains.youtrack.jabber.bot;

import jetbrains.exodus.entitystore.Entity;

public interface MessageSplitter {
  IssuesAndCommand splitMessage(String message, Entity state);
}
