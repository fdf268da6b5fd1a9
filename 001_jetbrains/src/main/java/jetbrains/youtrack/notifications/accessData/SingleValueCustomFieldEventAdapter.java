/*
 * Reads a one-entity custom field change from the event's link lists: the first removed link is
 * the old value and the first added link the new one.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A change of a custom field holding one entity value (an enum value, a user): the value taken
 * away and the value set.
 */
public class SingleValueCustomFieldEventAdapter extends SimpleCustomFieldEventAdapter {
  public SingleValueCustomFieldEventAdapter(Event event, Entity prototype) {
    super(event, prototype);
  }

  public Object getOldValue() {
    // Only the first link counts; any further removed links are ignored.
    return QueryOperations.getFirst(event.getRemovedLinks());
  }

  public Object getNewValue() {
    return QueryOperations.getFirst(event.getAddedLinks());
  }
}
