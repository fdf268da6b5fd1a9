/*
 * Builds template data for an updated-issue notification from a sender, recipient, issue, change
 * and reason; the class is marked deprecated. createTestData finds the newest visible merged
 * change, turns its visible events into notification adapters, and wraps them in an
 * IssueChangeAdapter over a snapshot of the issue. Unlike IssueDigestNotification, it has no
 * special handling for the creation change and sets no only_via_duplicate key.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueChangeAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

@Deprecated
public class IssueUpdatedNotification extends Notification {

  @Override
  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.UPDATED_ISSUE;
  }

  public NotificationData createData(Entity from, Entity to,
                                     IssueAdapter issue, IssueChangeAdapter change, CompositeReason reason) {

    final Entity adapted = issue == null ? null : issue.getAdaptedIssue();
    final NotificationData data = createEmptyContextData(adapted);
    data.set("from", from);
    data.set("to", to);
    data.set("issue", issue);
    data.set("change", change);
    data.set("reason", reason);

    return data;
  }

  @Override
  public NotificationData createTestData(final Entity issue, final Entity to) throws IllegalArgumentException {
    if (EntityOperations.equals(issue, null)) {
      throw new IllegalArgumentException("Test issue is undefined");
    }

    // Searches from the end for the newest change whose isVisible is true, so hidden newer changes
    // are skipped.
    final MergedEvents merged = Sequence.fromIterable(EventMethods.getMergedEventsWithMultipliedAddEvent(issue)).findLast(new IWhereFilter<MergedEvents>() {
      public boolean accept(MergedEvents it) {
        return it.isVisible();
      }
    });
    if (merged == null) {
      throw new IllegalArgumentException("Test issue has no updates after creation");
    }

    // Events whose category returns no adapter are dropped, so a visible change can still yield an
    // empty list.
    final Iterable<EventNotificationAdapter> adapters = Sequence.fromIterable(merged.getVisibleEvents()).select(new ISelector<Event, EventNotificationAdapter>() {
      public EventNotificationAdapter select(Event e) {
        return e.getCategory().createAdapter(e);
      }
    }).where(new IWhereFilter<EventNotificationAdapter>() {
      public boolean accept(EventNotificationAdapter it) {
        return it != null;
      }
    });

    // An empty adapter list is rejected here, since a change with nothing to show cannot make a
    // test message.
    if (Sequence.fromIterable(adapters).isEmpty()) {
      throw new IllegalArgumentException("Test issue has no updates");
    }

    final IssueAdapter changedIssue = new IssueSnapshotAdapter(issue);
    // The timestamp comes from the change's last event, and the same snapshot adapter is shared by
    // the change and the data.
    final IssueChangeAdapter change = new IssueChangeAdapter(adapters, (Long) PrimitiveAssociationSemantics.get(merged.getLastEvent(), "timestamp", null), merged.getFirstEvent(), merged.getLastEvent(), changedIssue);
    // The merged change's author becomes the sender.
    return createData(merged.getAuthor(), to, changedIssue, change, createTestReason(to, changedIssue));
  }

  @Override
  public Set<String> getAvailableVariables() {
    return createData(null, null, null, null, null).getRootMap().keySet();
  }
}
