/*
 * Builds the template data for a notification about a comment on an issue, with sender, recipient,
 * an issue snapshot, the comment, an updated flag and the reason. Test data uses the given issue's
 * last comment, that comment's author as sender, and a test reason.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

@Deprecated
public class IssueCommentedNotification extends Notification {
  @Override
  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.COMMENTED_ISSUE;
  }

  public NotificationData createData(Entity from, Entity to, Entity comment, boolean updated, CompositeReason reason) {
    Entity issue = AssociationSemantics.getToOne(comment, "issue");
    // A comment with no issue yields a null "issue" variable, and createEmptyContextData then gets
    // a null issue.
    IssueAdapter adapter = EntityOperations.equals(issue, null) ? null : new IssueSnapshotAdapter(issue);

    final NotificationData data = createEmptyContextData(issue);
    data.set("from", from);
    data.set("to", to);
    data.set("issue", adapter);
    data.set("comment", comment);
    data.set("comment_updated", updated);
    data.set("reason", reason);
    return data;
  }

  @Override
  public NotificationData createTestData(Entity issue, Entity to) throws IllegalArgumentException {
    if (EntityOperations.equals(issue, null)) {
      throw new IllegalArgumentException("Test issue is undefined");
    }

    // The last comment of the issue is used; an issue with no comments cannot produce test data.
    Entity comment = QueryOperations.getLast(AssociationSemantics.getToMany(issue, "comments"));
    if (EntityOperations.equals(comment, null)) {
      throw new IllegalArgumentException("Test issue has no comments");
    }

    // The comment counts as updated when its most recent persistent event is a link or property
    // modification, for example an edited text; any other type, or none, gives false.
    Entity commentlastEventType = AssociationSemantics.getToOne(QueryOperations.getLast(EventMethods.getPersistentEvents(comment)), "type");
    boolean updated = nullSafeEquals(commentlastEventType, EventTypeImpl.MODIFY_LINK.get()) || nullSafeEqualsCopy(commentlastEventType, EventTypeImpl.MODIFY_PROPERTY.get());
    IssueAdapter changedIssue = new IssueSnapshotAdapter(issue);
    return createData(AssociationSemantics.getToOne(comment, "author"), to, comment, updated, createTestReason(to, changedIssue));
  }

  @Override

  public Set<String> getAvailableVariables() {
    // Nulls and false only fill the map, so its keys list every variable the template can use.
    return createData(null, null, null, false, null).getRootMap().keySet();
  }

  private static boolean nullSafeEquals(Object o1, Object o2) {
    // True when both are null; otherwise it uses o1.equals, so a null entity type never matches a
    // non-null constant.
    return (o1 != null ? o1.equals(o2) : o2 == null);
  }

  private static boolean nullSafeEqualsCopy(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o2 == null);
  }
}
