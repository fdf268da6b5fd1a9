// Stand-in for the dnq library: the persistent-class instance registered for each entity type.
package com.jetbrains.teamsys.dnq.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EntityInstanceRegistry {
  private static final Map<String, Object> instances = new ConcurrentHashMap<String, Object>();

  public static void setEntityInstance(String entityType, Object instance) {
    instances.put(entityType, instance);
  }

  public static Object getEntityInstance(String entityType) {
    return entityType == null ? null : instances.get(entityType);
  }

  /**
   * The instance for the entity's own type, else for its nearest supertype that has one, else for
   * the default type (also used when the entity is null).
   */
  public static Object getEntityInstance(Entity e, String defaultTypeName) {
    if (e != null) {
      ModelMetaData mmd = DnqUtils.getModelMetaData();
      String type = e.getType();
      while (type != null) {
        Object instance = instances.get(type);
        if (instance != null) {
          return instance;
        }
        EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(type);
        type = emd == null ? null : emd.getSuperType();
      }
    }
    return getEntityInstance(defaultTypeName);
  }
}
