/*
 * Reads the old and new project from the event's removed and added links, and binds the move to
 * the issue-update rule type like other field changes.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;

/**
 * The move of an issue to another project: the old and new project.
 */
public class ProjectEventAdapter extends EventNotificationAdapter {
  public ProjectEventAdapter(Event event) {
    super(event, RuleType.NOTIFY_ON_ISSUE_UPDATE);
  }

  public Iterable<Entity> getRemovedValues() {
    return event.getRemovedLinks();
  }

  public Iterable<Entity> getAddedValues() {
    return event.getAddedLinks();
  }
}
