/*
 * Builds the template data for a new-issue notification, with sender, recipient, issue adapter and
 * reason. The adapter's underlying issue entity serves as the data's context. Test data wraps the
 * given issue in a snapshot adapter, uses the issue's reporter as sender, and builds a test reason
 * for the recipient.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

@Deprecated
public class IssueCreatedNotification extends Notification {
  @Override
  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.CREATED_ISSUE;
  }

  public NotificationData createData(Entity from, Entity to, IssueAdapter issue, CompositeReason reason) {
    // A null adapter is allowed, as getAvailableVariables passes one, and then the context issue
    // is null.
    Entity adapted = (issue == null) ? null : issue.getAdaptedIssue();
    final NotificationData data = createEmptyContextData(adapted);
    data.set("from", from);
    data.set("to", to);
    data.set("issue", issue);
    data.set("reason", reason);
    return data;
  }

  @Override
  public NotificationData createTestData(Entity issue, Entity to) throws IllegalArgumentException {
    // A test notification needs an existing issue; without one there is no reporter and no
    // snapshot.
    if (EntityOperations.equals(issue, null)) {
      throw new IllegalArgumentException("Test issue is undefined");
    }
    IssueAdapter changedIssue = new IssueSnapshotAdapter(issue);
    return createData(AssociationSemantics.getToOne(issue, "reporter"), to, changedIssue, createTestReason(to, changedIssue));
  }

  @Override
  public Set<String> getAvailableVariables() {
    // Keys of data built from nulls, which are the same names createData always sets.
    return createData(null, null, null, null).getRootMap().keySet();
  }
}
