/*
 * Builds tag or untag notification data, in the same shape as IssueTagNotification; the class is
 * marked deprecated. createTestData takes the newest merged change, finds its last visible tags
 * event, and derives the tag and the untag flag from that event's removed or added links. Unlike
 * IssueTagNotification, it uses the tags event's author as sender, checks for a null merged change
 * instead of checking persistent events, and its error messages omit the issue id.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.TagsCategory;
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

@Deprecated
public class IssueTaggedNotification extends Notification {
  @Deprecated
  public IssueTaggedNotification() {
  }

  @Override
  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.ISSUE_TAGGED;
  }

  public NotificationData createData(Entity from, Entity to,
                                     IssueAdapter issue,
                                     Entity tag,
                                     boolean untag,
                                     CompositeReason reason) {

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

    // The null check below handles the case where the issue yields no merged change to take the
    // last of.
    final MergedEvents merged = Sequence.fromIterable(EventMethods.getMergedEventsWithMultipliedAddEvent(issue)).last();
    if (merged == null) {
      throw new IllegalArgumentException("Test issue has no updates after creation");
    }

    final EventCategory tCat = ((TagsCategory) ServiceLocator.getBean("tagsCategory"));
    // The last event whose category is the tags bean wins; reference equality is used.
    final Event tagsEvent = Sequence.fromIterable(merged.getVisibleEvents()).findLast(new IWhereFilter<Event>() {
      public boolean accept(Event e) {
        return e.getCategory() == tCat;
      }
    });
    if (tagsEvent == null) {
      throw new IllegalArgumentException("Test issue has no tags change");
    }

    // A non-empty removed set marks an untag, even if the same event also added tags.
    final boolean untag = !QueryOperations.isEmpty(tagsEvent.getRemovedLinks());
    final Entity tag;
    if (untag) {
      tag = DnqUtils.cast(QueryOperations.getFirst(tagsEvent.getRemovedLinks()), "IssueTag");
    } else {
      tag = DnqUtils.cast(QueryOperations.getFirst(tagsEvent.getAddedLinks()), "IssueTag");
    }

    final IssueSnapshotAdapter changedIssue = new IssueSnapshotAdapter(issue);

    // The sender is the author of the tags event itself.
    return createData(tagsEvent.getAuthor(), to,  changedIssue, tag, untag, createTestReason(to, changedIssue));
  }

  @Override
  public Set<String> getAvailableVariables() {
    return createData(null, null, null, null, false, null).getRootMap().keySet();
  }
}
