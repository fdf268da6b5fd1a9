/*
 * Wraps a resolution event and binds it to the resolve rule type, so the watch rules for resolved
 * issues select it.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;

/**
 * The resolution of an issue.
 */
public class IssueResolvedEventAdapter extends EventNotificationAdapter {
  public IssueResolvedEventAdapter(Event event) {
    super(event, RuleType.NOTIFY_ON_ISSUE_RESOLVE);
  }
}
