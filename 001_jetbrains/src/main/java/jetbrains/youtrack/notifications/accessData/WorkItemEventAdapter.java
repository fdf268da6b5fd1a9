/*
 * Binds a work item event to the issue-update rule type and hands templates the work item, which
 * is the event's target entity.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;

/**
 * Work logged on an issue.
 */
public class WorkItemEventAdapter extends EventNotificationAdapter {
  public WorkItemEventAdapter(Event event) {
    super(event, RuleType.NOTIFY_ON_ISSUE_UPDATE);
  }

  public Entity getWorkItem() {
    return event.getTarget();
  }
}
