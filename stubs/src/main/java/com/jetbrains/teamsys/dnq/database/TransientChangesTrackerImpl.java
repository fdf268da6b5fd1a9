// Stand-in for the entity store library: what a transient session changed, per entity (first old values, link
// additions and removals, the entity's state before the session changed it).
package com.jetbrains.teamsys.dnq.database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.PropertyChange;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;

public class TransientChangesTrackerImpl implements TransientChangesTracker {
  private final TransientSessionImpl session;
  private final LinkedHashMap<EntityId, EntityChanges> changes = new LinkedHashMap<EntityId, EntityChanges>();
  private int changeCount;
  private int markedCount = -1;

  public TransientChangesTrackerImpl(TransientSessionImpl session) {
    this.session = session;
  }

  private static final class EntityChanges {
    private final TransientEntity entity;
    private boolean added;
    private boolean removed;
    private EntityData snapshot;
    private LinkedHashMap<String, PropertyChange> properties;
    private LinkedHashMap<String, LinkChange> links;
    private Set<String> blobs;

    private EntityChanges(TransientEntity entity) {
      this.entity = entity;
    }

    private boolean isEmpty() {
      return !(added) && !(removed) && properties == null && links == null && blobs == null;
    }
  }

  private EntityChanges of(TransientEntity e) {
    changeCount++;
    EntityChanges result = changes.get(e.getId());
    if (result == null) {
      result = new EntityChanges(e);
      changes.put(e.getId(), result);
    }
    return result;
  }

  /**
   * Keeps the entity's state from before its first change in the session.
   */
  void snapshot(TransientEntity e, EntityData before) {
    EntityChanges c = of(e);
    if (!(c.added) && c.snapshot == null) {
      c.snapshot = before;
    }
  }

  EntityData getSnapshot(EntityId id) {
    EntityChanges c = changes.get(id);
    return c == null ? null : c.snapshot;
  }

  boolean isAdded(EntityId id) {
    EntityChanges c = changes.get(id);
    return c != null && c.added;
  }

  boolean isRemoved(EntityId id) {
    EntityChanges c = changes.get(id);
    return c != null && c.removed;
  }

  public void markState() {
    markedCount = changeCount;
  }

  public boolean wereChangesAfterMarkState() {
    return markedCount != changeCount;
  }

  public Queue<Runnable> getChanges() {
    return new LinkedList<Runnable>();
  }

  public boolean areThereChanges() {
    for (EntityChanges c : changes.values()) {
      if (!(c.isEmpty())) {
        return true;
      }
    }
    return false;
  }

  public Set<TransientEntityChange> getChangesDescription() {
    Set<TransientEntityChange> result = new LinkedHashSet<TransientEntityChange>();
    for (EntityChanges c : new ArrayList<EntityChanges>(changes.values())) {
      TransientEntityChange change = describe(c);
      if (change != null) {
        result.add(change);
      }
    }
    return result;
  }

  public TransientEntityChange getChangeDescription(TransientEntity entity) {
    EntityChanges c = changes.get(entity.getId());
    return c == null ? null : describe(c);
  }

  private TransientEntityChange describe(EntityChanges c) {
    if (c.isEmpty()) {
      return null;
    }
    EntityChangeType type = c.added ? EntityChangeType.ADD : (c.removed ? EntityChangeType.REMOVE : EntityChangeType.UPDATE);
    Set<String> changedProperties = null;
    if (c.properties != null || c.blobs != null) {
      changedProperties = new LinkedHashSet<String>();
      if (c.properties != null) {
        changedProperties.addAll(c.properties.keySet());
      }
      if (c.blobs != null) {
        changedProperties.addAll(c.blobs);
      }
    }
    TransientEntityChange result = new TransientEntityChange(this, c.entity, changedProperties, c.links == null ? null : new LinkedHashMap<String, LinkChange>(c.links), type);
    if (c.snapshot != null) {
      result.setSnapshotEntity(new ReadonlyTransientEntityImpl(session.getStore(), c.snapshot));
    }
    return result;
  }

  public Queue<TransientChangesTracker.Rollback> getRollbackChanges() {
    return new LinkedList<TransientChangesTracker.Rollback>();
  }

  public void clear() {
    changes.clear();
    changeCount++;
  }

  public Set<TransientEntity> getChangedPersistentEntities() {
    Set<TransientEntity> result = new LinkedHashSet<TransientEntity>();
    for (EntityChanges c : changes.values()) {
      if (!(c.added) && !(c.isEmpty())) {
        result.add(c.entity);
      }
    }
    return result;
  }

  public Map<String, LinkChange> getChangedLinksDetailed(TransientEntity entity) {
    EntityChanges c = changes.get(entity.getId());
    return c == null ? null : c.links;
  }

  public Map<String, PropertyChange> getChangedPropertiesDetailed(TransientEntity entity) {
    EntityChanges c = changes.get(entity.getId());
    return c == null ? null : c.properties;
  }

  public Set<TransientEntity> getChangedEntities() {
    Set<TransientEntity> result = new LinkedHashSet<TransientEntity>();
    for (EntityChanges c : changes.values()) {
      if (!(c.isEmpty())) {
        result.add(c.entity);
      }
    }
    return result;
  }

  public void entityAdded(TransientEntity entity) {
    of(entity).added = true;
  }

  public void entityDeleted(TransientEntity entity) {
    EntityChanges c = of(entity);
    if (c.added) {
      changes.remove(entity.getId());
    } else {
      c.removed = true;
    }
  }

  private LinkChange link(TransientEntity source, String linkName) {
    EntityChanges c = of(source);
    if (c.links == null) {
      c.links = new LinkedHashMap<String, LinkChange>();
    }
    LinkChange result = c.links.get(linkName);
    if (result == null) {
      result = new LinkChange(linkName);
      c.links.put(linkName, result);
    }
    return result;
  }

  public void linkAdded(TransientEntity source, String linkName, TransientEntity target, Set<TransientEntity> targets) {
    link(source, linkName).addAdded(target);
  }

  public void linkSet(TransientEntity source, String linkName, TransientEntity target, TransientEntity oldTarget) {
    LinkChange change = link(source, linkName);
    if (oldTarget != null) {
      change.addRemoved(oldTarget);
    }
    change.addAdded(target);
  }

  public void linkDeleted(TransientEntity source, String linkName, TransientEntity target) {
    link(source, linkName).addRemoved(target);
  }

  public void linksDeleted(TransientEntity source, String linkName, Set<TransientEntity> targets) {
    LinkChange change = link(source, linkName);
    for (TransientEntity target : targets) {
      change.addRemoved(target);
    }
  }

  public void propertyChanged(TransientEntity entity, String propertyName, Comparable oldVal, Comparable newVal) {
    EntityChanges c = of(entity);
    if (c.properties == null) {
      c.properties = new LinkedHashMap<String, PropertyChange>();
    }
    PropertyChange change = c.properties.get(propertyName);
    if (change == null) {
      c.properties.put(propertyName, new PropertyChange(propertyName, oldVal, newVal));
    } else {
      change.setNewValue(newVal);
    }
  }

  public void propertyDeleted(TransientEntity entity, String propertyName, Comparable oldVal) {
    propertyChanged(entity, propertyName, oldVal, null);
  }

  public void historyCleared(String entityType) {
  }

  private void blob(TransientEntity entity, String blobName) {
    EntityChanges c = of(entity);
    if (c.blobs == null) {
      c.blobs = new LinkedHashSet<String>();
    }
    c.blobs.add(blobName);
  }

  public void blobChanged(TransientEntity entity, String blobName, File file) {
    blob(entity, blobName);
  }

  public void blobChanged(TransientEntity entity, String blobName, String location) {
    blob(entity, blobName);
  }

  public void blobDeleted(TransientEntity entity, String blobName) {
    blob(entity, blobName);
  }

  boolean hasChanges(EntityId id) {
    EntityChanges c = changes.get(id);
    return c != null && !(c.isEmpty());
  }

  /**
   * Whether the named property, blob or link changed.
   */
  boolean hasChanges(EntityId id, String name) {
    EntityChanges c = changes.get(id);
    return c != null && ((c.properties != null && c.properties.containsKey(name)) || (c.blobs != null && c.blobs.contains(name)) || (c.links != null && c.links.containsKey(name)));
  }

  boolean hasChangesExcepting(EntityId id, String[] names) {
    EntityChanges c = changes.get(id);
    if (c == null) {
      return false;
    }
    if (c.added || c.removed) {
      return true;
    }
    Set<String> changed = new LinkedHashSet<String>();
    if (c.properties != null) {
      changed.addAll(c.properties.keySet());
    }
    if (c.blobs != null) {
      changed.addAll(c.blobs);
    }
    if (c.links != null) {
      changed.addAll(c.links.keySet());
    }
    for (String name : names) {
      changed.remove(name);
    }
    return !(changed.isEmpty());
  }

  PropertyChange getPropertyChange(EntityId id, String name) {
    EntityChanges c = changes.get(id);
    return c == null || c.properties == null ? null : c.properties.get(name);
  }

  Set<TransientEntity> getLinkChanges(EntityId id, String name, boolean added) {
    EntityChanges c = changes.get(id);
    LinkChange change = c == null || c.links == null ? null : c.links.get(name);
    Set<TransientEntity> result = change == null ? null : (added ? change.getAddedEntities() : change.getRemovedEntities());
    return result == null ? Collections.<TransientEntity>emptySet() : result;
  }

  List<TransientEntity> getRemovedEntities() {
    List<TransientEntity> result = new ArrayList<TransientEntity>();
    for (EntityChanges c : changes.values()) {
      if (c.removed) {
        result.add(c.entity);
      }
    }
    return result;
  }

  public void dispose() {
    changes.clear();
  }
}
