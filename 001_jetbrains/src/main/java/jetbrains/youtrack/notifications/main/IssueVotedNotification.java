/*
 * Builds template data for a vote or unvote notification, holding the sender, recipient, issue,
 * vote count, unvote flag and reason; the class is marked deprecated. createTestData takes the
 * newest merged change, finds its last visible voters event, and turns it into a
 * VotersEventAdapter to decide whether the event was an unvote. The vote count is read from the
 * issue's stored votes property, not from the event.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.VotersCategory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.accessData.VotersEventAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

@Deprecated
public class IssueVotedNotification extends Notification {

  @Override
  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.ISSUE_VOTE;
  }

  public NotificationData createData(Entity from, Entity to,
                                     IssueAdapter issue, int votes, boolean unvote, CompositeReason reason) {
    final Entity adapted = issue == null ? null : issue.getAdaptedIssue();
    final NotificationData data = createEmptyContextData(adapted);
    data.set("from", from);
    data.set("to", to);
    data.set("issue", issue);
    data.set("votes", votes);
    data.set("unvote", unvote);
    data.set("reason", reason);
    return data;
  }

  @Override
  public NotificationData createTestData(final Entity issue, final Entity to) throws IllegalArgumentException {
    if (EntityOperations.equals(issue, null)) {
      throw new IllegalArgumentException("Test issue is undefined");
    }

    // Only the newest merged change is considered, so an older vote change is ignored.
    final MergedEvents merged = Sequence.fromIterable(EventMethods.getMergedEventsWithMultipliedAddEvent(issue)).last();
    if (merged == null) {
      throw new IllegalArgumentException("Test issue has no updates after creation");
    }

    final EventCategory vCat = ((VotersCategory) ServiceLocator.getBean("votersCategory"));
    // Reference comparison against the voters bean picks the latest voters event in that change.
    final Event votersEvent = Sequence.fromIterable(merged.getVisibleEvents()).findLast(new IWhereFilter<Event>() {
      public boolean accept(Event e) {
        return e.getCategory() == vCat;
      }
    });
    if (votersEvent == null) {
      throw new IllegalArgumentException("Test issue has no votes change");
    }

    // The category's adapter is cast to VotersEventAdapter so that its removed values can be read;
    // a null adapter is rejected the same way as a missing event.
    final VotersEventAdapter votersAdapter = ((VotersEventAdapter) vCat.createAdapter(votersEvent));
    if (votersAdapter == null) {
      throw new IllegalArgumentException("Test issue has no votes change");
    }

    final IssueSnapshotAdapter changedIssue = new IssueSnapshotAdapter(issue);

    // The count is the issue's current total, read as an Integer and passed to the int parameter
    // of createData.
    final Integer votes = (Integer) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null);
    // Any removed voter marks the sample as an unvote; otherwise it is treated as a vote.
    final boolean unvote = !QueryOperations.isEmpty(votersAdapter.getRemovedValues());
    return createData(votersEvent.getAuthor(), to, changedIssue, votes, unvote, createTestReason(to, changedIssue));
  }

  @Override
  public Set<String> getAvailableVariables() {
    // 0 and false fill the primitive parameters, which cannot take null.
    return createData(null, null, null, 0, false, null).getRootMap().keySet();
  }
}
