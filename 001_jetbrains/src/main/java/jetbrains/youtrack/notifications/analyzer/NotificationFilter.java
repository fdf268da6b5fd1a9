/*
 * Contract for rejecting an event's notification for a given profile.
 */
package jetbrains.youtrack.notifications.analyzer;

import jetbrains.charisma.event.Event;
import jetbrains.exodus.entitystore.Entity;

public interface NotificationFilter {
  boolean reject(Event event, Entity profile);
}
