/*
 * Reads every field from the stored event on each call, through the PersistentEventImpl instance
 * registered for that type; only the project override and the category are held in fields. The
 * category is asked of the eventCategorizer bean once and then reused, and the proxies built from
 * it decide what a viewer sees.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.eventDispatch.EventCategorizer;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An event read from one stored PersistentEvent. The project defaults to the target issue's
 * current project and may be set to the one the issue had at the time.
 */
public class SingleEvent implements Event {
  protected final Entity persistentEvent;
  /**
   * Null unless setProject was called; setting it back to null returns to the lookup.
   */
  private Entity project;
  private EventCategory category;

  public SingleEvent(Entity persistentEvent) {
    this.persistentEvent = persistentEvent;
  }

  protected PersistentEventImpl impl() {
    return (PersistentEventImpl) DnqUtils.getPersistentClassInstance(persistentEvent, "PersistentEvent");
  }

  public long getId() {
    return impl().getId(persistentEvent);
  }

  public Long getTimestamp() {
    return (Long) PrimitiveAssociationSemantics.get(persistentEvent, "timestamp", Long.class, null);
  }

  public Entity getAuthor() {
    return AssociationSemantics.getToOne(persistentEvent, "author");
  }

  public Entity getType() {
    return AssociationSemantics.getToOne(persistentEvent, "type");
  }

  public Entity getTarget() {
    // Throws IllegalStateException when the stored target is gone; the stored event's
    // getNullableTarget is the way to test for that.
    return impl().getTarget(persistentEvent);
  }

  public Entity getProject() {
    if (project == null) {
      Entity issue = impl().getIssue(persistentEvent);
      // An event with no target issue link has no project.
      return (issue == null ? null : AssociationSemantics.getToOne(issue, "project"));
    }
    return project;
  }

  public void setProject(Entity project) {
    this.project = project;
  }

  public String getMemberName() {
    return (String) PrimitiveAssociationSemantics.get(persistentEvent, "memberName", String.class, null);
  }

  public EventCategory getCategory() {
    if (category == null) {
      category = ((EventCategorizer) ServiceLocator.getBean("eventCategorizer")).getCategory(this);
    }
    return category;
  }

  public boolean isPropertyChange() {
    return impl().isPropertyChange(persistentEvent);
  }

  public Comparable getOldPropertyValue() {
    // The new value is computed first and passed along; for a non-property event it is null.
    return impl().getOldPropertyValue(getNewPropertyValue(), persistentEvent);
  }

  public Comparable getNewPropertyValue() {
    // New values are not stored, so EventMethods derives them; link, add and remove events get
    // null without a lookup.
    return (isPropertyChange() ? EventMethods.getNewPropertyValue(persistentEvent) : null);
  }

  public Iterable<Entity> getAddedLinks() {
    return impl().getAddedLinks(persistentEvent);
  }

  public Iterable<Entity> getRemovedLinks() {
    return impl().getRemovedLinks(persistentEvent);
  }

  public Entity getPersistentEvent() {
    return persistentEvent;
  }

  /**
   * A bare event hides nothing; proxies decide visibility for a viewer.
   */
  public boolean isVisible() {
    return true;
  }
}
