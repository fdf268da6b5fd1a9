// Stand-in for the dnq library: identity, removal, change state and history of entities.
package com.jetbrains.teamsys.dnq.database;

import java.util.Collections;
import java.util.List;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EntityOperations {

  /**
   * Entities are equal when they have the same id, whichever session they were read in.
   */
  public static boolean equals(Object left, Object right) {
    if (left == right) {
      return true;
    }
    if (left == null || right == null) {
      return false;
    }
    if (left instanceof Entity && right instanceof Entity) {
      return ((Entity) left).getId().equals(((Entity) right).getId());
    }
    return left.equals(right);
  }

  public static boolean isRemoved(Entity e) {
    if (e == null) {
      return true;
    }
    return e instanceof TransientEntity ? ((TransientEntity) e).isRemoved() : DnqUtils.getCurrentTransientSession().isRemoved(e);
  }

  public static boolean isNew(Entity e) {
    return e instanceof TransientEntity && ((TransientEntity) e).isNew();
  }

  /**
   * Calls the type's destructor, then deletes the entity (its aggregated children go with it).
   */
  public static void remove(Entity e) {
    if (e == null || isRemoved(e)) {
      return;
    }
    Object instance = DnqUtils.getPersistentClassInstance(e, e.getType());
    if (instance instanceof BasePersistentClassImpl) {
      ((BasePersistentClassImpl) instance).destructor(e);
    }
    e.delete();
  }

  public static boolean hasChanges(Entity e) {
    return e instanceof TransientEntity && ((TransientEntity) e).hasChanges();
  }

  public static boolean hasChanges(Entity e, String property) {
    return e instanceof TransientEntity && ((TransientEntity) e).hasChanges(property);
  }

  /**
   * True when any of the properties or links changed.
   */
  public static boolean hasChanges(Entity e, String... properties) {
    for (String property : properties) {
      if (hasChanges(e, property)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasChangesExcepting(Entity e, String... properties) {
    return e instanceof TransientEntity && ((TransientEntity) e).hasChangesExcepting(properties);
  }

  public static List<Entity> getHistory(Entity e) {
    return e == null ? Collections.<Entity>emptyList() : e.getHistory();
  }

  public static int getVersion(Entity e) {
    return e == null ? -1 : e.getVersion();
  }

  public static Entity getPreviousVersion(Entity e) {
    return e == null ? null : e.getPreviousVersion();
  }

  public static Entity getNextVersion(Entity e) {
    return e == null ? null : e.getNextVersion();
  }
}
