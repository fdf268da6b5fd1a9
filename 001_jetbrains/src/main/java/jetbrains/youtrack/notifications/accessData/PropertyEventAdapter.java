/*
 * Reads old and new values straight from the event's property values, typed as Comparable, and
 * binds the change to the issue-update rule type.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;

/**
 * A change of a plain issue property (summary, description): old and new value.
 */
public class PropertyEventAdapter extends EventNotificationAdapter {
  public PropertyEventAdapter(Event event) {
    super(event, RuleType.NOTIFY_ON_ISSUE_UPDATE);
  }

  public Comparable getOldValue() {
    return event.getOldPropertyValue();
  }

  public Comparable getNewValue() {
    return event.getNewPropertyValue();
  }
}
