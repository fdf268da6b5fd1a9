// Stand-in for the entity store library: an entity seen through transient sessions. It holds only its id and works through the
// thread's current session (or, with none, reads the committed state).
package com.jetbrains.teamsys.dnq.database;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;
import jetbrains.exodus.entitystore.iterate.MultiLinkIterable;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.exodus.entitystore.metadata.AssociationEndType;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;

public class TransientEntityImpl implements TransientEntity {
  protected final TransientEntityStoreImpl store;
  protected final PersistentEntityId id;

  public TransientEntityImpl(TransientEntityStoreImpl store, EntityId id) {
    this.store = store;
    this.id = PersistentStoreTransactionImpl.toPersistentId(id);
  }

  protected TransientSessionImpl session() {
    return store.getThreadSessionImpl();
  }

  protected TransientSessionImpl writeSession() {
    TransientSessionImpl s = session();
    if (s == null || !(s.isOpened())) {
      throw new IllegalStateException("No opened transient session to change " + this);
    }
    return s;
  }

  protected PersistentStoreTransactionImpl txn() {
    TransientSessionImpl s = session();
    return s != null ? s.getTxn() : store.getReadTransaction();
  }

  protected EntityData data() {
    TransientSessionImpl s = session();
    EntityData result = s != null ? s.readData(id) : store.getReadTransaction().read(id);
    if (result == null) {
      throw new EntityRemovedInDatabaseException(this);
    }
    return result;
  }

  protected List<EntityId> linkTargets(PersistentStoreTransactionImpl txn, String linkName) {
    return txn.getLinkTargets(id, linkName);
  }

  public TransientEntityStoreImpl getStore() {
    return store;
  }

  public PersistentEntityId getId() {
    return id;
  }

  public String toIdString() {
    return id.toString();
  }

  public String getType() {
    return store.getPersistentStoreImpl().getEntityType(id.getTypeId());
  }

  public int getVersion() {
    return data().getVersion();
  }

  public boolean isUpToDate() {
    return true;
  }

  /**
   * Earlier versions, most recent first.
   */
  public List<Entity> getHistory() {
    List<Entity> result = new ArrayList<Entity>();
    for (EntityData version : data().getHistory()) {
      result.add(0, new ReadonlyTransientEntityImpl(store, version));
    }
    return result;
  }

  public Entity getNextVersion() {
    return null;
  }

  public Entity getPreviousVersion() {
    List<EntityData> history = data().getHistory();
    return history.isEmpty() ? null : new ReadonlyTransientEntityImpl(store, history.get(history.size() - 1));
  }

  public boolean delete() {
    return writeSession().deleteEntity(this);
  }

  public Comparable getProperty(String propertyName) {
    return data().getProperty(propertyName);
  }

  public boolean setProperty(String propertyName, Comparable value) {
    return writeSession().setProperty(this, propertyName, value);
  }

  /**
   * Always gives null in this stub, unlike Xodus entities, which return the property's stored
   * value as raw bytes, or null only when the property is not set.
   */
  public ByteIterable getRawProperty(String propertyName) {
    return null;
  }

  /**
   * Throws for every call in this stub, unlike Xodus entities, which write the given raw value as
   * the property.
   */
  public boolean setRawProperty(String propertyName, ByteIterable value) {
    throw new UnsupportedOperationException("Raw properties are not kept");
  }

  public boolean deleteProperty(String propertyName) {
    return writeSession().setProperty(this, propertyName, null);
  }

  public List<String> getPropertyNames() {
    return data().getPropertyNames();
  }

  public InputStream getBlob(String blobName) {
    byte[] bytes = PersistentStoreTransactionImpl.blobToBytes(data().getBlob(blobName));
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  public long getBlobSize(String blobName) {
    byte[] bytes = PersistentStoreTransactionImpl.blobToBytes(data().getBlob(blobName));
    return bytes == null ? -1 : bytes.length;
  }

  public String getBlobString(String blobName) {
    return PersistentStoreTransactionImpl.blobToString(data().getBlob(blobName));
  }

  public void setBlob(String blobName, InputStream blob) {
    writeSession().setBlob(this, blobName, PersistentStoreTransactionImpl.readAll(blob));
  }

  public void setBlob(String blobName, File file) {
    writeSession().setBlob(this, blobName, PersistentStoreTransactionImpl.readAll(file));
  }

  public boolean setBlobString(String blobName, String blobString) {
    if (blobString == null) {
      return deleteBlob(blobName);
    }
    writeSession().setBlob(this, blobName, blobString);
    return true;
  }

  public boolean deleteBlob(String blobName) {
    return writeSession().deleteBlob(this, blobName);
  }

  public List<String> getBlobNames() {
    return data().getBlobNames();
  }

  public boolean addLink(String linkName, Entity target) {
    return writeSession().addLink(this, linkName, target);
  }

  public Entity getLink(String linkName) {
    PersistentStoreTransactionImpl txn = txn();
    List<EntityId> targets = linkTargets(txn, linkName);
    return targets.isEmpty() ? null : txn.wrap(targets.get(0));
  }

  public EntityIterable getLinks(final Collection<String> linkNames) {
    return new MultiLinkIterable(store.getPersistentStoreImpl(), linkNames) {
      protected List<EntityId> targets(PersistentStoreTransactionImpl txn, String linkName) {
        return linkTargets(txn, linkName);
      }
    };
  }

  public boolean setLink(String linkName, Entity target) {
    if (target == null) {
      return writeSession().deleteLinks(this, linkName);
    }
    return writeSession().setLink(this, linkName, target);
  }

  public EntityIterable getLinks(final String linkName) {
    return new ComputedEntityIterable(store.getPersistentStoreImpl()) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        return linkTargets(txn, linkName);
      }
    };
  }

  public boolean deleteLink(String linkName, Entity entity) {
    return writeSession().deleteLink(this, linkName, entity);
  }

  public void deleteLinks(String linkName) {
    writeSession().deleteLinks(this, linkName);
  }

  public List<String> getLinkNames() {
    return data().getLinkNames();
  }

  public boolean isNew() {
    TransientSessionImpl s = session();
    return s != null && s.isNew(id);
  }

  public void markAsTemporary() {
    writeSession().getTxn().markAsTemporary(id);
  }

  public boolean isTemporary() {
    return store.getPersistentStoreImpl().isTemporary(id);
  }

  public boolean isSaved() {
    return !(isNew()) && !(isRemoved());
  }

  public boolean isRemoved() {
    TransientSessionImpl s = session();
    return s != null ? s.isRemoved(id) : store.getReadTransaction().read(id) == null;
  }

  public boolean isReadonly() {
    return false;
  }

  public PersistentEntity getPersistentEntity() {
    return new PersistentEntity(store.getPersistentStoreImpl(), id);
  }

  /**
   * Links of other entities to this one, by link name, as the model metadata knows them.
   */
  public List<Pair<String, EntityIterable>> getIncomingLinks() {
    List<Pair<String, EntityIterable>> result = new ArrayList<Pair<String, EntityIterable>>();
    PersistentStoreTransactionImpl txn = txn();
    for (Pair<String, String> typeAndLink : store.getIncomingLinkNames(getType())) {
      EntityIterable sources = txn.findLinks(typeAndLink.getFirst(), this, typeAndLink.getSecond());
      if (!(sources.isEmpty())) {
        result.add(new Pair<String, EntityIterable>(typeAndLink.getSecond(), sources));
      }
    }
    return result;
  }

  public long getLinksSize(String linkName) {
    return linkTargets(txn(), linkName).size();
  }

  public boolean hasChanges() {
    TransientSessionImpl s = session();
    return s != null && s.getTracker().hasChanges(id);
  }

  public boolean hasChanges(String property) {
    TransientSessionImpl s = session();
    return s != null && s.getTracker().hasChanges(id, property);
  }

  public boolean hasChangesExcepting(String[] properties) {
    TransientSessionImpl s = session();
    return s != null && s.getTracker().hasChangesExcepting(id, properties);
  }

  /**
   * Targets added to (or removed from) the links in this session; the iterator tells which link each came through.
   */
  private EntityIterable linkChanges(Collection<String> names, boolean added) {
    final java.util.Map<String, List<EntityId>> targets = new java.util.HashMap<String, List<EntityId>>();
    for (String name : names) {
      List<EntityId> ids = new ArrayList<EntityId>();
      for (TransientEntity e : linkChangeTargets(name, added)) {
        ids.add(e.getId());
      }
      targets.put(name, ids);
    }
    return new MultiLinkIterable(store.getPersistentStoreImpl(), names) {
      protected List<EntityId> targets(PersistentStoreTransactionImpl txn, String linkName) {
        return targets.get(linkName);
      }
    };
  }

  protected Set<TransientEntity> linkChangeTargets(String name, boolean added) {
    TransientSessionImpl s = session();
    return s == null ? java.util.Collections.<TransientEntity>emptySet() : s.getTracker().getLinkChanges(id, name, added);
  }

  public EntityIterable getAddedLinks(String name) {
    return linkChanges(java.util.Collections.singleton(name), true);
  }

  public EntityIterable getRemovedLinks(String name) {
    return linkChanges(java.util.Collections.singleton(name), false);
  }

  public EntityIterable getAddedLinks(Set<String> linkNames) {
    return linkChanges(linkNames, true);
  }

  public EntityIterable getRemovedLinks(Set<String> linkNames) {
    return linkChanges(linkNames, false);
  }

  public String getDebugPresentation() {
    StringBuilder sb = new StringBuilder(toString());
    try {
      EntityData d = data();
      sb.append(" v").append(d.getVersion());
      for (String name : d.getPropertyNames()) {
        sb.append(' ').append(name).append('=').append(d.getProperty(name));
      }
    } catch (RuntimeException e) {
      sb.append(" (removed)");
    }
    return sb.toString();
  }

  public Comparable getPropertyOldValue(String propertyName) {
    TransientSessionImpl s = session();
    jetbrains.exodus.database.PropertyChange change = s == null ? null : s.getTracker().getPropertyChange(id, propertyName);
    return change != null ? change.getOldValue() : getProperty(propertyName);
  }

  public void setToOne(String linkName, Entity target) {
    setLink(linkName, target);
  }

  public void setManyToOne(String manyToOneLinkName, String oneToManyLinkName, Entity one) {
    Entity old = getLink(manyToOneLinkName);
    if (old != null) {
      if (old.equals(one)) {
        return;
      }
      old.deleteLink(oneToManyLinkName, this);
    }
    if (one == null) {
      deleteLinks(manyToOneLinkName);
    } else {
      setLink(manyToOneLinkName, one);
      one.addLink(oneToManyLinkName, this);
    }
  }

  public void clearOneToMany(String manyToOneLinkName, String oneToManyLinkName) {
    for (Entity many : toList(getLinks(oneToManyLinkName))) {
      many.deleteLinks(manyToOneLinkName);
    }
    deleteLinks(oneToManyLinkName);
  }

  public void createManyToMany(String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    addLink(e1Toe2LinkName, e2);
    e2.addLink(e2Toe1LinkName, this);
  }

  public void clearManyToMany(String e1Toe2LinkName, String e2Toe1LinkName) {
    for (Entity e2 : toList(getLinks(e1Toe2LinkName))) {
      e2.deleteLink(e2Toe1LinkName, this);
    }
    deleteLinks(e1Toe2LinkName);
  }

  public void setOneToOne(String e1Toe2LinkName, String e2Toe1LinkName, Entity e2) {
    Entity old = getLink(e1Toe2LinkName);
    if (old != null) {
      if (old.equals(e2)) {
        return;
      }
      old.deleteLinks(e2Toe1LinkName);
    }
    if (e2 == null) {
      deleteLinks(e1Toe2LinkName);
      return;
    }
    Entity oldBack = e2.getLink(e2Toe1LinkName);
    if (oldBack != null) {
      oldBack.deleteLinks(e1Toe2LinkName);
    }
    setLink(e1Toe2LinkName, e2);
    e2.setLink(e2Toe1LinkName, this);
  }

  public void removeOneToMany(String manyToOneLinkName, String oneToManyLinkName, Entity many) {
    deleteLink(oneToManyLinkName, many);
    Entity one = many.getLink(manyToOneLinkName);
    if (this.equals(one)) {
      many.deleteLinks(manyToOneLinkName);
    }
  }

  public void removeFromParent(String parentToChildLinkName, String childToParentLinkName) {
    Entity parent = getLink(childToParentLinkName);
    if (parent != null) {
      parent.deleteLink(parentToChildLinkName, this);
    }
    deleteLinks(childToParentLinkName);
  }

  public void removeChild(String parentToChildLinkName, String childToParentLinkName) {
    for (Entity child : toList(getLinks(parentToChildLinkName))) {
      child.deleteLinks(childToParentLinkName);
    }
    deleteLinks(parentToChildLinkName);
  }

  public void setChild(String parentToChildLinkName, String childToParentLinkName, Entity child) {
    Entity old = getLink(parentToChildLinkName);
    if (old != null) {
      if (old.equals(child)) {
        return;
      }
      old.deleteLinks(childToParentLinkName);
    }
    if (child == null) {
      deleteLinks(parentToChildLinkName);
      return;
    }
    ((TransientEntity) child).removeFromParent(parentToChildLinkName, childToParentLinkName);
    setLink(parentToChildLinkName, child);
    child.setLink(childToParentLinkName, this);
  }

  public void clearChildren(String parentToChildLinkName) {
    String childToParent = store.getOppositeEndName(getType(), parentToChildLinkName);
    for (Entity child : toList(getLinks(parentToChildLinkName))) {
      if (childToParent != null) {
        child.deleteLinks(childToParent);
      }
    }
    deleteLinks(parentToChildLinkName);
  }

  public void addChild(String parentToChildLinkName, String childToParentLinkName, Entity child) {
    Entity oldParent = child.getLink(childToParentLinkName);
    if (oldParent != null && !(oldParent.equals(this))) {
      oldParent.deleteLink(parentToChildLinkName, child);
    }
    addLink(parentToChildLinkName, child);
    child.setLink(childToParentLinkName, this);
  }

  /**
   * The aggregation parent, through the child-to-parent association the metadata names.
   */
  public Entity getParent() {
    EntityMetaData emd = store.getEntityMetaData(getType());
    if (emd == null) {
      return null;
    }
    for (AssociationEndMetaData end : emd.getAssociationEndsMetaData()) {
      if (end.getAssociationEndType() == AssociationEndType.ChildEnd) {
        Entity parent = getLink(end.getName());
        if (parent != null) {
          return parent;
        }
      }
    }
    return null;
  }

  private static List<Entity> toList(EntityIterable it) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : it) {
      result.add(e);
    }
    return result;
  }

  public int compareTo(Entity o) {
    return id.compareTo(o.getId());
  }

  public boolean equals(Object o) {
    return o instanceof Entity && id.equals(((Entity) o).getId());
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getType() + "[" + id + "]";
  }
}
