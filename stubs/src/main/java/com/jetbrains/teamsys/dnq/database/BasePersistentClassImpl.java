// Stand-in for the dnq library: base of the generated persistent classes (one instance per entity type, registered in run()).
package com.jetbrains.teamsys.dnq.database;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BasePersistentClassImpl implements Runnable {
  protected Map<String, List<PropertyConstraint>> propertyConstraints;

  /**
   * Registers the instance; each generated class does it for its own type.
   */
  public void run() {
  }

  /**
   * A new entity of the type in the current session.
   */
  protected Entity _constructor(String entityType) {
    return DnqUtils.getCurrentTransientSession().newEntity(entityType);
  }

  /**
   * Called before the entity is deleted.
   */
  public void destructor(Entity entity) {
  }

  /**
   * Called for every added or changed entity before its session is flushed.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
  }

  public String getDisplayName(Entity entity) {
    return entity == null ? null : entity.getType() + "[" + entity.getId() + "]";
  }

  /**
   * Text shown for the entity; types override it, by default the display name.
   */
  public String getPresentation(Entity entity) {
    return getDisplayName(entity);
  }

  public boolean isPropertyRequired(String name, Entity entity) {
    return false;
  }

  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    return new IncomingLinkViolation(linkName);
  }

  public Map<String, List<PropertyConstraint>> getPropertyConstraints() {
    return propertyConstraints;
  }

  /**
   * Runs the property constraints on the changed properties of the entity; adds the violations.
   */
  public void checkPropertyConstraints(TransientEntity entity, Set<DataIntegrityViolationException> errors) {
    if (propertyConstraints == null) {
      return;
    }
    for (Map.Entry<String, List<PropertyConstraint>> e : propertyConstraints.entrySet()) {
      if (entity.isNew() || entity.hasChanges(e.getKey())) {
        for (PropertyConstraint constraint : e.getValue()) {
          DataIntegrityViolationException error = constraint.check(entity, e.getKey(), entity.getProperty(e.getKey()));
          if (error != null) {
            errors.add(error);
          }
        }
      }
    }
  }

  public static Set<String> buildSet(String[] names) {
    return names == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(names));
  }

  public static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, Set<String> queriedParams) {
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType);
  }

  /**
   * Finds the entity the query gives, or makes a new one and calls created on it.
   */
  public static class QueryingEntityCreator {
    private final String entityType;

    public QueryingEntityCreator(String entityType) {
      this.entityType = entityType;
    }

    public String getEntityType() {
      return entityType;
    }

    public Iterable<Entity> query() {
      return QueryOperations.queryGetAll(entityType);
    }

    public void created(Entity entity) {
    }

    public Entity create() {
      Entity result = QueryOperations.getFirst(query());
      if (result == null) {
        Object instance = EntityInstanceRegistry.getEntityInstance(entityType);
        result = instance instanceof BasePersistentClassImpl ? ((BasePersistentClassImpl) instance)._constructor(entityType) : DnqUtils.getCurrentTransientSession().newEntity(entityType);
        created(result);
      }
      return result;
    }
  }
}
