// Stand-in for the entity store library: a read-only entity over one fixed state (the state before a session's changes, or an
// earlier version from the history).
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;

public class ReadonlyTransientEntityImpl extends TransientEntityImpl {
  private final EntityData fixed;

  public ReadonlyTransientEntityImpl(TransientEntityStoreImpl store, EntityData fixed) {
    super(store, fixed.getId());
    this.fixed = fixed;
  }

  protected EntityData data() {
    return fixed;
  }

  protected TransientSessionImpl writeSession() {
    throw new IllegalStateException("Entity " + this + " is read-only");
  }

  protected List<EntityId> linkTargets(PersistentStoreTransactionImpl txn, String linkName) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityId target : fixed.getLinks(linkName)) {
      if (txn.exists(target)) {
        result.add(target);
      }
    }
    return result;
  }

  public boolean isReadonly() {
    return true;
  }

  public boolean isUpToDate() {
    return false;
  }

  public Entity getUpToDateVersion() {
    return new TransientEntityImpl(store, id);
  }

  public boolean isNew() {
    return false;
  }

  public boolean isRemoved() {
    return false;
  }

  public Entity getPreviousVersion() {
    return version(fixed.getVersion() - 1);
  }

  public Entity getNextVersion() {
    Entity result = version(fixed.getVersion() + 1);
    if (result == null && txnCurrent() != null && txnCurrent().getVersion() == fixed.getVersion() + 1) {
      return new TransientEntityImpl(store, id);
    }
    return result;
  }

  private EntityData txnCurrent() {
    return txn().read(id);
  }

  private Entity version(int version) {
    EntityData current = txnCurrent();
    if (current == null) {
      return null;
    }
    for (EntityData d : current.getHistory()) {
      if (d.getVersion() == version) {
        return new ReadonlyTransientEntityImpl(store, d);
      }
    }
    return null;
  }

  public List<Entity> getHistory() {
    List<Entity> result = new ArrayList<Entity>();
    EntityData current = txnCurrent();
    if (current != null) {
      for (EntityData d : current.getHistory()) {
        if (d.getVersion() < fixed.getVersion()) {
          result.add(0, new ReadonlyTransientEntityImpl(store, d));
        }
      }
    }
    return result;
  }

  public boolean equals(Object o) {
    return o instanceof ReadonlyTransientEntityImpl ? ((ReadonlyTransientEntityImpl) o).fixed == fixed : super.equals(o);
  }

  public int hashCode() {
    return super.hashCode();
  }
}
