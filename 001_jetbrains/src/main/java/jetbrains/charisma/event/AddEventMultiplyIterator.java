/*
 * Builds the whole list of property events for an ADD event's target once, in the constructor, and
 * then only iterates it. Values come from the history snapshot, not from the live entity. Both
 * plain properties and blobs of the target are considered.
 */
package jetbrains.charisma.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Spreads the creation of an entity into one property event per value the entity was created
 * with (from no value to that value), so that its first state shows like later changes. Members
 * the entity's change handler ignores, and empty values, are left out.
 */
public class AddEventMultiplyIterator implements Iterator<SingleEvent> {
  private final Iterator<SingleEvent> events;

  public AddEventMultiplyIterator(Entity addEvent, EntityPropertiesHistorySnapshot snapshot) {
    Entity target = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(addEvent, "PersistentEvent")).getTarget(addEvent);
    ChangeHandler handler = ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).getHandler(target);
    // A copy is made so that blob names can be added without touching the collection the entity
    // returns.
    List<String> members = new ArrayList<String>(target.getPropertyNames());
    members.addAll(target.getBlobNames());
    List<SingleEvent> result = new ArrayList<SingleEvent>();
    for (String member : members) {
      // When the target has no handler, no member is skipped.
      if (handler != null && handler.isPropertyIgnorred(member)) {
        continue;
      }
      Comparable value = snapshot.getValue(member);
      // Null and the empty string are both treated as no value, so neither produces an event.
      if (value != null && !("".equals(value))) {
        result.add(new PropertyEvent(addEvent, member, null, value, EventTypeImpl.MODIFY_PROPERTY.get()));
      }
    }
    this.events = result.iterator();
  }

  public boolean hasNext() {
    return events.hasNext();
  }

  public SingleEvent next() {
    if (!(hasNext())) {
      throw new NoSuchElementException();
    }
    return events.next();
  }

  /**
   * The events are built once and owned here, so callers cannot remove any.
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
