/*
 * Static helpers that read persistent events and wrap them for REST output. Each stored event
 * entity first becomes a SingleEvent, either a property or a non-property event. That SingleEvent
 * is then wrapped as an IssueEvent, DetailedEvent or CompactEvent. findEvents reads from the
 * current transient session, so it needs an active transaction.
 */
package jetbrains.charisma.eventRest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.NonPropertyEvent;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.event.PropertyEvent;
import jetbrains.charisma.event.SingleEvent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventsRestUtils {
  /**
   * Private constructor, since only the static helpers are used.
   */
  private EventsRestUtils() {
  }

  public static List<IssueEvent> eventsFor(Entity issue) {
    // A null issue selects all events of type "Issue". A non-null issue selects that issue's own
    // persistent events. Both results are copied into a list of IssueEvents.
    return Sequence.fromIterable((EntityOperations.equals(issue, null) ? EventMethods.eventsForType("Issue") : EventMethods.getPersistentEvents(issue))).select(new ISelector<Entity, IssueEvent>() {
      public IssueEvent select(Entity it) {
        return new IssueEvent(EventsRestUtils.createSingleEvent(it));
      }
    }).toListSequence();
  }

  public static List<Event> findEvents(Long from, Integer maxResults, Boolean compact) {
    StoreTransaction storeTransaction = DnqUtils.getCurrentTransientSession();
    // A null start means id 0, and the upper bound is Long.MAX_VALUE.
    EntityIterable eventIterable = storeTransaction.findIds("PersistentEvent", (from != null ? from.longValue() : 0L), Long.MAX_VALUE);
    // With no limit the first 100 events are taken. For example, from=500 and maxResults=20 yield
    // at most 20 events starting at id 500.
    eventIterable = eventIterable.take((maxResults != null ? maxResults.intValue() : 100));
    Iterable<jetbrains.charisma.event.Event> events = Sequence.fromIterable(eventIterable).select(new ISelector<Entity, jetbrains.charisma.event.Event>() {
      public jetbrains.charisma.event.Event select(Entity it) {
        return EventsRestUtils.createSingleEvent(it);
      }
    });
    // A null compact flag counts as false and gives detailed output.
    if (compact != null && compact) {
      return Sequence.fromIterable(events).select(new ISelector<jetbrains.charisma.event.Event, jetbrains.charisma.eventRest.Event>() {
        public jetbrains.charisma.eventRest.Event select(jetbrains.charisma.event.Event it) {
          return new CompactEvent(it);
        }
      }).toListSequence();
    } else {
      return Sequence.fromIterable(events).select(new ISelector<jetbrains.charisma.event.Event, jetbrains.charisma.eventRest.Event>() {
        public jetbrains.charisma.eventRest.Event select(jetbrains.charisma.event.Event it) {
          // Events whose target is an issue get issue id and project key. All other events get
          // only the plain detailed form.
          return (DnqUtils._instanceOf(it.getTarget(), "Issue") ? new IssueEvent(it) : new DetailedEvent(it));
        }
      }).toListSequence();
    }
  }

  public static SingleEvent createSingleEvent(Entity persistentEvent) {
    SingleEvent event;
    // Property changes keep old and new values, while every other event is wrapped whole as a
    // NonPropertyEvent.
    if (((PersistentEventImpl) DnqUtils.getPersistentClassInstance(persistentEvent, "PersistentEvent")).isPropertyChange(persistentEvent)) {
      Comparable newPropertyValue = EventMethods.getNewPropertyValue(persistentEvent);
      // The old value is computed from the new one, so the new value must be read first.
      Comparable oldPropertyValue = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(persistentEvent, "PersistentEvent")).getOldPropertyValue(newPropertyValue, persistentEvent);
      event = new PropertyEvent(persistentEvent, (String) PrimitiveAssociationSemantics.get(persistentEvent, "memberName", String.class, null), oldPropertyValue, newPropertyValue, AssociationSemantics.getToOne(persistentEvent, "type"));
    } else {
      event = new NonPropertyEvent(persistentEvent);
    }
    return event;
  }
}
