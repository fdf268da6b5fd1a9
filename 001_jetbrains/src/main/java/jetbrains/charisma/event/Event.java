/*
 * Common view of one change, shared by stored events and their viewer-specific proxies so that
 * mergers and lists can treat them alike. Values apply only when isPropertyChange is true; added
 * and removed links apply to link changes.
 */
package jetbrains.charisma.event;

import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.exodus.entitystore.Entity;

/**
 * One change of an entity as the program shows it: a stored event, possibly seen through a proxy
 * that hides what the viewer may not see.
 */
public interface Event {
  long getId();

  Long getTimestamp();

  Entity getAuthor();

  Entity getType();

  Entity getTarget();

  /**
   * The project the target belonged to when the event happened, where known.
   */
  Entity getProject();

  String getMemberName();

  EventCategory getCategory();

  boolean isPropertyChange();

  Comparable getOldPropertyValue();

  Comparable getNewPropertyValue();

  Iterable<Entity> getAddedLinks();

  Iterable<Entity> getRemovedLinks();

  Entity getPersistentEvent();

  boolean isVisible();
}
