/*
 * Turns one transient entity change into PersistentEvent entities. handle checks the cases in a
 * fixed order: a store removal, an ignored entity, an added or new entity, a soft deletion
 * reported by isDeleted, a dead entity, and only then the changed properties and links. Subclasses
 * override isNew, isAlive, isDeleted and isIgnored for their type. The defaults treat every entity
 * as alive, not deleted and not ignored. Ignored property and link names start as empty sets and
 * are checked per member.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Turns the changes of one entity type into PersistentEvents: an ADD event when an entity comes
 * to life, a REMOVE event when it goes, and one event per changed property or link otherwise.
 * Events of a child entity (comment, attachment, work item) also point at its issue.
 */
public class ChangeHandler<T extends Entity> {
  private String typeName;
  /**
   * Starts as an empty set, so lookups work before any setter is called. The setters replace the
   * whole set.
   */
  private Set<String> ignoredProps = Collections.emptySet();
  private Set<String> ignoredLinks = Collections.emptySet();

  public ChangeHandler() {
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  protected Set<String> getIgnoredProps() {
    return ignoredProps;
  }

  public void setIgnoredProps(Set<String> ignoredProps) {
    this.ignoredProps = ignoredProps;
  }

  protected Set<String> getIgnoredLinks() {
    return ignoredLinks;
  }

  public void setIgnoredLinks(Set<String> ignoredLinks) {
    this.ignoredLinks = ignoredLinks;
  }

  public boolean isPropertyIgnorred(String name) {
    return getIgnoredProps().contains(name);
  }

  public boolean isLinkIgnorred(String name) {
    return getIgnoredLinks().contains(name);
  }

  protected boolean isNew(T v) {
    return ((TransientEntity) v).isNew();
  }

  protected boolean isAlive(T v) {
    return true;
  }

  protected boolean isDeleted(T v) {
    return false;
  }

  protected boolean isIgnored(T v) {
    return false;
  }

  @SuppressWarnings("unchecked")
  public void handle(TransientEntityChange change, Entity author, long timestamp, EventMarker marker) {
    T v = (T) change.getTransientEntity();
    // A store removal is recorded before isIgnored runs, so even an ignored entity gets a REMOVE
    // event.
    if (change.getChangeType() == EntityChangeType.REMOVE) {
      createEvent(v, author, EventTypeImpl.REMOVE.get(), timestamp, null, marker);
      return;
    }
    if (isIgnored(v)) {
      return;
    }
    // An added or new entity gets at most one ADD event and never per-member events, because this
    // branch always returns.
    if (change.getChangeType() == EntityChangeType.ADD || isNew(v)) {
      // With the default isAlive this is always true. A subclass can return false to skip entities
      // that are not alive yet, unless they are new.
      if (isAlive(v) || isNew(v)) {
        createEvent(v, author, EventTypeImpl.ADD.get(), timestamp, null, marker);
      }
      return;
    }
    // Reached only for existing entities that were neither added nor ignored. A subclass can
    // report a soft deletion here as a REMOVE event.
    if (isDeleted(v)) {
      createEvent(v, author, EventTypeImpl.REMOVE.get(), timestamp, null, marker);
      return;
    }
    if (!(isAlive(v))) {
      return;
    }
    Set<String> properties = change.getChangedProperties();
    if (properties != null) {
      TransientEntity snapshot = change.getSnaphotEntity();
      for (String name : properties) {
        if (isPropertyIgnorred(name)) {
          continue;
        }
        Comparable oldValue;
        Comparable newValue;
        // A name counts as a blob if either the current entity or the snapshot lists it as one. A
        // blob that is set for the first time, or cleared, is still compared as text. Without a
        // snapshot, the old blob value is null.
        if (v.getBlobNames().contains(name) || (snapshot != null && snapshot.getBlobNames().contains(name))) {
          oldValue = (snapshot == null ? null : snapshot.getBlobString(name));
          newValue = v.getBlobString(name);
        } else {
          oldValue = ((TransientEntity) v).getPropertyOldValue(name);
          newValue = v.getProperty(name);
        }
        // Passes every changed value on. createPropEvent drops values that did not really change.
        createPropEvent(v, author, name, oldValue, newValue, timestamp, marker);
      }
    }
    Map<String, LinkChange> links = change.getChangedLinksDetaled();
    if (links != null) {
      for (Map.Entry<String, LinkChange> link : links.entrySet()) {
        if (!(isLinkIgnorred(link.getKey()))) {
          handleLinkChange(v, author, link.getKey(), link.getValue(), timestamp, marker);
        }
      }
    }
  }

  protected void handleLinkChange(T v, Entity author, String linkName, LinkChange linkChange, long timestamp, EventMarker marker) {
    // A link entry with nothing added and nothing removed makes no event.
    if (linkChange.getRemovedEntitiesSize() == 0 && linkChange.getAddedEntitiesSize() == 0) {
      return;
    }
    // the store gives null for a side of the link with no change
    createLinkEvent(v, author, linkName, SetSequence.fromSet(linkChange.getRemovedEntities()), SetSequence.fromSet(linkChange.getAddedEntities()), timestamp, marker);
  }

  public Entity createEvent(T v, Entity author, Entity type, long timestamp, String memberName, EventMarker marker) {
    Entity event = PersistentEventImpl.constructor(v, type, author, timestamp, memberName, marker);
    // Issue events need no issue link. Other entities copy their issue link when their type has an
    // issue link and it is set.
    if (!("Issue".equals(v.getType()))) {
      Entity issue = (v.getLinkNames().contains("issue") ? AssociationSemantics.getToOne(v, "issue") : null);
      if (!(EntityOperations.equals(issue, null))) {
        ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).setIssue(issue, event);
      }
    }
    return event;
  }

  /**
   * Nothing is recorded when the value did not really change.
   */
  public Entity createPropEvent(T v, Entity author, String name, Comparable oldValue, Comparable newValue, long timestamp, EventMarker marker) {
    // Example: old "a" and new "a" returns null with no event. Old null and new "b" records an
    // event whose old value is null.
    if (oldValue == null ? newValue == null : oldValue.equals(newValue)) {
      return null;
    }
    Entity event = createEvent(v, author, EventTypeImpl.MODIFY_PROPERTY.get(), timestamp, name, marker);
    ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).setOldPropertyValue(oldValue, event);
    return event;
  }

  public Entity createLinkEvent(T v, Entity author, String linkName, Iterable<? extends Entity> removed, Iterable<? extends Entity> added, long timestamp, EventMarker marker) {
    Entity event = createEvent(v, author, EventTypeImpl.MODIFY_LINK.get(), timestamp, linkName, marker);
    for (Entity e : removed) {
      // Removed and added entities go under link names derived from linkName, so one event holds
      // both sides of the change.
      DirectedAssociationSemantics.createToMany(event, PersistentEventImpl.getRemovedLinkName(linkName), e);
    }
    for (Entity e : added) {
      DirectedAssociationSemantics.createToMany(event, PersistentEventImpl.getAddedLinkName(linkName), e);
    }
    return event;
  }
}
