/*
 * Builds the template data for an updated-issue notification and can make a sample of it from an
 * existing issue. createData stores the sender, recipient, issue, change and reason in a context
 * seeded from the adapted issue entity, and always sets only_via_duplicate to false.
 * createTestData checks the issue, picks a sample change with createTestChange, and passes that
 * change's author and issue to createData. createTestChange walks the merged changes newest first
 * and stops at the first one that yields at least one event adapter. getAvailableVariables lists
 * the data keys by calling createData with empty arguments.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Set;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.eventDispatch.CommentTextCategory;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.IssueCreatedCategory;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueChangeAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

public class IssueDigestNotification extends Notification {

  @Override
  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.UPDATED_ISSUE;
  }

  /**
   * A null issue gives a null context entity, so the same method serves getAvailableVariables,
   * where every argument is null.
   */
  public NotificationData createData(Entity from, Entity to,
                                     IssueAdapter issue, IssueChangeAdapter change, CompositeReason reason) {

    final Entity adapted = issue == null ? null : issue.getAdaptedIssue();
    final NotificationData data = createEmptyContextData(adapted);
    data.set("from", from);
    data.set("to", to);
    data.set("issue", issue);
    data.set("change", change);
    data.set("reason", reason);
    // This class never sets the flag to true; it is stored so templates always find the key.
    data.set("only_via_duplicate", false);

    return data;
  }

  @Override
  public NotificationData createTestData(final Entity issue, final Entity to) throws IllegalArgumentException {
    // Rejects a missing issue before any event lookup, which would otherwise run on nothing.
    if (EntityOperations.equals(issue, null)) {
      throw new IllegalArgumentException("Test issue is undefined");
    }
    // Checks the raw persistent events first, so an issue with no history fails with a message
    // naming its id.
    final Iterable<Entity> events = EventMethods.getPersistentEvents(issue);
    if (QueryOperations.isEmpty(events)) {
      throw new IllegalArgumentException("Corrupted issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has no events");
    }
    final IssueChangeAdapter change = createTestChange(issue);
    // The chosen change supplies both the sender (its author) and the issue, and the test reason
    // is built for the recipient against that same issue.
    return createData(change.getAuthor(), to, change.getIssue(), change, createTestReason(to, change.getIssue()));
  }

  public IssueChangeAdapter createTestChange(Entity issue) throws IllegalArgumentException {
    // Reversing puts the newest change first, so the oldest one, the creation change, is visited
    // last; for changes [c0 creation, c1, c2] the order is c2, c1, c0.
    final Iterable<MergedEvents> changesInRevertedOrder = ListSequence.fromList(Sequence.fromIterable(EventMethods.getMergedEventsWithMultipliedAddEvent(issue)).toListSequence()).reversedList();
    if (Sequence.fromIterable(changesInRevertedOrder).isEmpty()) {
      throw new IllegalArgumentException("Corrupted issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has no events");
    }

    MergedEvents testChange = null;
    Iterable<EventNotificationAdapter> adapters = null;
    Iterator<MergedEvents> it = Sequence.fromIterable(changesInRevertedOrder).iterator();
    // The loop ends once a change is chosen, so adapters still hold the list built for that change
    // when it is used below.
    while (it.hasNext() && (testChange == null)) {
      final MergedEvents change = it.next();
      // Only the final element in the reversed order has no successor, so that is the creation
      // change; an issue with a single merged change treats that change as its creation.
      final boolean creationChange = !(it.hasNext());
      if (creationChange) {
        // the creation change only counts its creation and comment text events
        final EventCategory issueCreatedCategory = ((IssueCreatedCategory) ServiceLocator.getBean("issueCreatedCategory"));
        final EventCategory commentTextCategory = ((CommentTextCategory) ServiceLocator.getBean("commentTextCategory"));
        adapters = Sequence.fromIterable(change.getVisibleEvents()).select(new ISelector<Event, EventNotificationAdapter>() {
          public EventNotificationAdapter select(Event e) {
            final EventCategory cat = e.getCategory();
            // Events of any other category map to null here and are removed by the filter that
            // follows.
            return (cat == issueCreatedCategory || cat == commentTextCategory ?
                    cat.createAdapter(e) :
                    null);
          }
        }).where(new IWhereFilter<EventNotificationAdapter>() {
          public boolean accept(EventNotificationAdapter it) {
            return it != null;
          }
        });
      } else {
        adapters = Sequence.fromIterable(change.getVisibleEvents()).select(new ISelector<Event, EventNotificationAdapter>() {
          public EventNotificationAdapter select(Event e) {
            // createAdapter may return null for an event, and the filter drops those events, so a
            // change whose events all give null is skipped.
            return e.getCategory().createAdapter(e);
          }
        }).where(new IWhereFilter<EventNotificationAdapter>() {
          public boolean accept(EventNotificationAdapter it) {
            return it != null;
          }
        });
      }
      // A change counts only if at least one adapter survives the filter; otherwise the loop moves
      // on to the next older change.
      if (Sequence.fromIterable(adapters).isNotEmpty()) {
        testChange = change;
      }
    }
    if (testChange == null) {
      throw new IllegalArgumentException("Test issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has no visible changes");
    } else {
      // The change's timestamp is taken from its last event, and the issue is wrapped in a fresh
      // snapshot adapter.
      return new IssueChangeAdapter(adapters, (Long) PrimitiveAssociationSemantics.get(testChange.getLastEvent(), "timestamp", null), testChange.getFirstEvent(), testChange.getLastEvent(), new IssueSnapshotAdapter(issue));
    }

  }

  @Override
  public Set<String> getAvailableVariables() {
    // Only the key set is used; the values are nulls or false.
    return createData(null, null, null, null, null).getRootMap().keySet();
  }
}
