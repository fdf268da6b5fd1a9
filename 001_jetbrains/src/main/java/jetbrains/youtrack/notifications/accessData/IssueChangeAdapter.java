/*
 * Bundles the events of one change pack with its timestamp and issue, and answers two questions
 * for templates: who made the changes, and whether a given category and member appear among them.
 */
package jetbrains.youtrack.notifications.accessData;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.exodus.entitystore.Entity;

/**
 * A pack of changes of one issue by one author, as notification templates see it: the events,
 * the time of the last one and the issue after them.
 */
public class IssueChangeAdapter {
  private final Iterable<EventNotificationAdapter> events;
  private final Long timestamp;
  private final Entity firstEvent;
  private final Entity lastEvent;
  private final IssueAdapter issue;

  public IssueChangeAdapter(Iterable<EventNotificationAdapter> events, Long timestamp, Entity firstEvent, Entity lastEvent, IssueAdapter issue) {
    this.events = events;
    this.timestamp = timestamp;
    this.firstEvent = firstEvent;
    this.lastEvent = lastEvent;
    this.issue = issue;
  }

  public Iterable<EventNotificationAdapter> getEvents() {
    return events;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public IssueAdapter getIssue() {
    return issue;
  }

  public Entity getAuthor() {
    // The author comes from the last event when one is set, and falls back to the first event
    // otherwise.
    return AssociationSemantics.getToOne((lastEvent != null ? lastEvent : firstEvent), "author");
  }

  /**
   * Whether the pack holds an event of the named category about the named member; for a custom
   * field the member is the field's name.
   */
  public boolean hasEvent(String categoryName, String memberName) {
    for (EventNotificationAdapter adapter : events) {
      EventCategory category = adapter.getAdaptedEventCategory();
      // Events with no adapted category, or with another category, are skipped; categoryName must
      // not be null because equals is called on it.
      if (category == null || !(categoryName.equals(category.getName()))) {
        continue;
      }
      // Custom field events match by the field's name, read from their prototype; other events
      // match by the event's member name. For example, hasEvent(category, "Priority") matches a
      // SimpleCustomFieldEventAdapter whose prototype is named Priority.
      String name = (adapter instanceof SimpleCustomFieldEventAdapter ? ((SimpleCustomFieldEventAdapter) adapter).getName() : adapter.getEvent().getMemberName());
      if (memberName.equals(name)) {
        return true;
      }
    }
    return false;
  }
}
