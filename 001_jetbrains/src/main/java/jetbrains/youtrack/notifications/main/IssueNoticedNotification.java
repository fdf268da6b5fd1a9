/*
 * Sends an issue-notice notification whose reason is a localized message saying the recipient is
 * the reporter of the issue. send builds the data and passes it to the inherited send with no
 * change argument. createTestData makes the same data for a sample, using one user as both sender
 * and recipient. getAvailableVariables reads the key names from data built with null values.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.analyzer.MessageReason;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

public class IssueNoticedNotification extends Notification {
  @Override
  public final NotificationHeader getHeader() {
    return CharismaNotificationHeader.ISSUE_NOTICE;
  }

  public void send(Entity from, Entity to, Entity issue) {
    final NotificationData data = createData(from, to, issue, createReason());
    // The fourth argument is null because this notice describes no particular change.
    send(from, to, issue, null, data);
  }

  private NotificationData createData(Entity from, Entity to, Entity issue, MessageReason reason) {
    final NotificationData data = createEmptyContextData(issue);
    data.set("from", from);
    data.set("to", to);
    data.set("issue", issue);
    data.set("reason", reason);
    return data;
  }

  @Override
  public NotificationData createTestData(Entity issue, Entity user) throws IllegalArgumentException {
    if (EntityOperations.equals(issue, null)) {
      throw new IllegalArgumentException("Test issue is undefined");
    }
    // The same user is passed as both sender and recipient, so a test message goes to the user who
    // asked for it.
    return createData(user, user, issue, createReason());
  }

  private MessageReason createReason() {
    // The message takes no arguments, so the text depends only on the localizer's current locale.
    return new MessageReason(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueNoticedNotification.you_are_the_reporter_of_issue", new Object[0]));
  }

  @Override
  public Set<String> getAvailableVariables() {
    return createData(null, null, null, null).getRootMap().keySet();
  }
}
