/*
 * Adds nothing to AbstractProxyEvent, so the inherited visibility check and accessors decide
 * alone.
 */
package jetbrains.charisma.event.security;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;

/**
 * An event visible to whoever may read its issue.
 */
public class DefaultProxyEvent extends AbstractProxyEvent {
  public DefaultProxyEvent(Event event, EventCategory category) {
    super(event, category);
  }
}
