/*
 * Builds the template data for a tag or untag notification and makes a sample of it from an
 * issue's newest change. createData stores the sender, recipient, issue, tag, untag flag and
 * reason in a context seeded from the adapted issue entity. createTestData takes the last merged
 * change, finds its last visible tags event, and picks the first removed tag if there is one,
 * otherwise the first added tag. The sender of the sample is the issue's reporter.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.TagsCategory;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

public class IssueTagNotification extends Notification {
  @Override
  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.ISSUE_TAGGED;
  }

  public NotificationData createData(Entity from, Entity to,
                                     IssueAdapter issue, Entity tag, boolean untag, CompositeReason reason) {
    final Entity adapted = issue == null ? null : issue.getAdaptedIssue();
    final NotificationData data = createEmptyContextData(adapted);
    data.set("from", from);
    data.set("to", to);
    data.set("issue", issue);
    data.set("tag", tag);
    data.set("untag", untag);
    data.set("reason", reason);
    return data;
  }

  @Override
  public NotificationData createTestData(final Entity issue, final Entity to) throws IllegalArgumentException {
    if (EntityOperations.equals(issue, null)) {
      throw new IllegalArgumentException("Test issue is undefined");
    }
    // Fails early, with the issue id, when the issue has no stored events.
    final Iterable<Entity> events = EventMethods.getPersistentEvents(issue);
    if (QueryOperations.isEmpty(events)) {
      throw new IllegalArgumentException("Corrupted issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has no events");
    }
    // Only the newest merged change is examined; an older tags change does not count if a later
    // change has no tags event.
    final MergedEvents merged = Sequence.fromIterable(EventMethods.getMergedEventsWithMultipliedAddEvent(issue)).last();
    final EventCategory tCat = ((TagsCategory) ServiceLocator.getBean("tagsCategory"));
    // findLast picks the latest tags event within that change; categories are compared by
    // reference against the bean.
    final Event tagsEvent = Sequence.fromIterable(merged.getVisibleEvents()).findLast(new IWhereFilter<Event>() {
      public boolean accept(Event e) {
        return e.getCategory() == tCat;
      }
    });
    if (tagsEvent == null) {
      throw new IllegalArgumentException("Test issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has no tags change");
    }

    // Removal takes precedence: if an event both removes and adds tags, it is reported as an untag
    // of the first removed tag.
    final boolean untag = !QueryOperations.isEmpty(tagsEvent.getRemovedLinks());
    final Entity tag;
    if (untag) {
      tag = DnqUtils.cast(QueryOperations.getFirst(tagsEvent.getRemovedLinks()), "IssueTag");
    } else {
      // In the tag case the first added link is used; an event with neither added nor removed
      // links yields whatever getFirst returns for an empty set.
      tag = DnqUtils.cast(QueryOperations.getFirst(tagsEvent.getAddedLinks()), "IssueTag");
    }

    final IssueSnapshotAdapter changedIssue = new IssueSnapshotAdapter(issue);

    // The sender is the issue's reporter, not the author of the tags event.
    return createData(AssociationSemantics.getToOne(issue, "reporter"), to, changedIssue, tag, untag, createTestReason(to, changedIssue));
  }

  @Override
  public Set<String> getAvailableVariables() {
    // false stands in for the primitive untag argument, which cannot be null.
    return createData(null, null, null, null, false, null).getRootMap().keySet();
  }
}
