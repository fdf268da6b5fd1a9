/*
 * Persistent-class implementation for WIPLimit entities, each tied to a column through the paired
 * column and wipLimit association ends and carrying nullable Integer min and max properties. run
 * registers this instance under the entity type name, and the static constructor depends on that
 * registration to find it. getOrCreateWipLimit goes through findOrCreate, which wraps the base
 * querying creator. When 'column' is among the queried parameters, the wrapper narrows the base
 * query to that column, and it links any newly created entity to the column.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class WIPLimitImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WIPLimit";

  /**
   * Must run before constructor is called, because constructor looks this instance up by the same
   * type name.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the new entity to the given column through both association ends in one call.
   */
  protected Entity _constructor(Entity column, String entityType) {
    Entity entity = super._constructor(entityType);
    UndirectedAssociationSemantics.setOneToOne(entity, "column", "wipLimit", column);
    return entity;
  }

  public Integer getMin(Entity entity) {
    return (Integer) PrimitiveAssociationSemantics.get(entity, "min", null);
  }

  /**
   * Integer is boxed, so null can be stored; no relation between min and max is applied by this
   * setter.
   */
  public void setMin(Integer min, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "min", min, Integer.class);
  }

  public Integer getMax(Entity entity) {
    return (Integer) PrimitiveAssociationSemantics.get(entity, "max", null);
  }

  public void setMax(Integer max, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "max", max, Integer.class);
  }

  private static Entity constructor(Entity column) {
    // The cast depends on run having registered a WIPLimitImpl for this type name.
    return ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(column, __ENTITY_TYPE__);
  }

  /**
   * Passes only 'column' as the queried parameter, so the creator's query is narrowed to limits
   * linked to this column.
   */
  public static Entity getOrCreateWipLimit(Entity column) {
    return findOrCreate(column, new String[]{"column"});
  }

  /**
   * The column is captured so that the anonymous creator can use it later, both in query and in
   * created.
   */
  protected static QueryingEntityCreator getEntityCreator(final String entityType, final Entity column, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final Entity capturedColumn = column;
    return new QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        // The column filter applies only when 'column' was requested; otherwise the parent's
        // results pass through unchanged.
        if (queriedParams.contains("column")) {
          result = QueryOperations.query(result, "WIPLimit", new LinkEqual("column", capturedColumn));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/youtrack/agile/common/persistence/WIPLimitImpl$1", "created"));
        }
        // The parent's creation hook runs before the column link is set.
        parent.created(entity);
        UndirectedAssociationSemantics.setOneToOne(entity, "column", "wipLimit", capturedColumn);
      }
    };
  }

  public static Entity findOrCreate(Entity column, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, column, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
