// Stand-in for the dnq library: an entity as it was before a session's changes, that also tells what the session changed
// (the "old" entity given to entity listeners).
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIdListIterable;

public class TransientEntityChangeSnapshot extends ReadonlyTransientEntityImpl {
  private final TransientEntityChange change;

  private TransientEntityChangeSnapshot(ReadonlyTransientEntityImpl snapshot, TransientEntityChange change) {
    super(snapshot.getStore(), snapshot.data());
    this.change = change;
  }

  /**
   * The old state of the changed entity (the entity itself when the change kept none).
   */
  public static TransientEntity of(TransientEntityChange change) {
    TransientEntity snapshot = change.getSnaphotEntity();
    if (snapshot instanceof ReadonlyTransientEntityImpl) {
      return new TransientEntityChangeSnapshot((ReadonlyTransientEntityImpl) snapshot, change);
    }
    return snapshot == null ? change.getTransientEntity() : snapshot;
  }

  public boolean hasChanges() {
    return !(changedNames().isEmpty());
  }

  public boolean hasChanges(String property) {
    return changedNames().contains(property);
  }

  public boolean hasChangesExcepting(String[] properties) {
    Set<String> names = changedNames();
    names.removeAll(Arrays.asList(properties));
    return !(names.isEmpty());
  }

  public EntityIterable getAddedLinks(String name) {
    LinkChange linkChange = linkChange(name);
    return toIterable(linkChange == null ? null : linkChange.getAddedEntities());
  }

  public EntityIterable getRemovedLinks(String name) {
    LinkChange linkChange = linkChange(name);
    return toIterable(linkChange == null ? null : linkChange.getRemovedEntities());
  }

  protected Set<TransientEntity> linkChangeTargets(String name, boolean added) {
    LinkChange linkChange = linkChange(name);
    Set<TransientEntity> result = linkChange == null ? null : (added ? linkChange.getAddedEntities() : linkChange.getRemovedEntities());
    return result == null ? Collections.<TransientEntity>emptySet() : result;
  }

  public Comparable getPropertyOldValue(String propertyName) {
    return getProperty(propertyName);
  }

  private Set<String> changedNames() {
    Set<String> result = new HashSet<String>();
    if (change.getChangedProperties() != null) {
      result.addAll(change.getChangedProperties());
    }
    if (change.getChangedLinksDetaled() != null) {
      result.addAll(change.getChangedLinksDetaled().keySet());
    }
    return result;
  }

  private LinkChange linkChange(String name) {
    return change.getChangedLinksDetaled() == null ? null : change.getChangedLinksDetaled().get(name);
  }

  private EntityIterable toIterable(Set<TransientEntity> entities) {
    StoreTransaction txn = getStore().getThreadSession();
    List<Entity> list = entities == null ? Collections.<Entity>emptyList() : new ArrayList<Entity>(entities);
    return new EntityIdListIterable(txn != null ? txn : getStore().getCurrentTransaction(), list);
  }
}
