/*
 * Reuses all of IssueUpdatedNotification's data and test logic and changes only the header, to
 * ASSIGNED_ISSUE.
 */
package jetbrains.youtrack.notifications.main;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

@Deprecated
public class IssueUnresolvedNotification extends IssueUpdatedNotification {

  @Override
  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.ASSIGNED_ISSUE;
  }
}
