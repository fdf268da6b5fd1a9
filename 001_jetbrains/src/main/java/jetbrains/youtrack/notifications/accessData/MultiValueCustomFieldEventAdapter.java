/*
 * Reuses the simple custom field adapter for the field and its name. Old and new values come from
 * the event's removed and added links rather than from property values.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.exodus.entitystore.Entity;

/**
 * A change of a custom field holding several entity values: the values taken away and added.
 */
public class MultiValueCustomFieldEventAdapter extends SimpleCustomFieldEventAdapter {
  public MultiValueCustomFieldEventAdapter(Event event, Entity prototype) {
    super(event, prototype);
  }

  public Object getOldValue() {
    return event.getRemovedLinks();
  }

  public Object getNewValue() {
    return event.getAddedLinks();
  }
}
