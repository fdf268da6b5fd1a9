/*
 * Wraps an issue creation event and ties it to the new-issue rule type, so those watch rules
 * select it.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;

/**
 * The creation of an issue.
 */
public class IssueCreatedEventAdapter extends EventNotificationAdapter {
  public IssueCreatedEventAdapter(Event event) {
    super(event, RuleType.NOTIFY_ON_NEW_ISSUE);
  }
}
