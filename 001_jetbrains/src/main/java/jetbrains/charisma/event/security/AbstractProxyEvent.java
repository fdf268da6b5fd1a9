/*
 * Wraps an Event and passes every getter through unchanged, except getCategory, which returns the
 * category given at construction. Subclasses can narrow isVisible further by overriding it.
 */
package jetbrains.charisma.event.security;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An event as the current user may see it: it delegates to the event, and is visible only when the
 * user may read the event's issue and, in subclasses, the changed part of it.
 */
public abstract class AbstractProxyEvent implements Event {
  protected final Event event;
  private final EventCategory category;

  protected AbstractProxyEvent(Event event, EventCategory category) {
    this.event = event;
    this.category = category;
  }

  /**
   * Visibility stacks: a wrapped event that is itself hidden stays hidden, so proxies can wrap
   * other proxies.
   */
  public boolean isVisible() {
    if (!(event.isVisible())) {
      return false;
    }
    Entity issue = EventMethods.getIssue(event);
    // An event that EventMethods ties to no issue is visible; otherwise the current user needs
    // READ access to that issue, as IssueImpl.isAccessible judges it.
    return EntityOperations.equals(issue, null) || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, issue);
  }

  public long getId() {
    return event.getId();
  }

  public Long getTimestamp() {
    return event.getTimestamp();
  }

  public Entity getAuthor() {
    return event.getAuthor();
  }

  public Entity getType() {
    return event.getType();
  }

  public Entity getTarget() {
    return event.getTarget();
  }

  public Entity getProject() {
    return event.getProject();
  }

  public String getMemberName() {
    return event.getMemberName();
  }

  public EventCategory getCategory() {
    // Returns the proxy's own category rather than the wrapped event's, so code reading it from a
    // proxy gets the category that built the proxy.
    return category;
  }

  public boolean isPropertyChange() {
    return event.isPropertyChange();
  }

  public Comparable getOldPropertyValue() {
    return event.getOldPropertyValue();
  }

  public Comparable getNewPropertyValue() {
    return event.getNewPropertyValue();
  }

  public Iterable<Entity> getAddedLinks() {
    return event.getAddedLinks();
  }

  public Iterable<Entity> getRemovedLinks() {
    return event.getRemovedLinks();
  }

  public Entity getPersistentEvent() {
    return event.getPersistentEvent();
  }
}
