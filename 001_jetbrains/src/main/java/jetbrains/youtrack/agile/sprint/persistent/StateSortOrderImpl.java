/*
 * Stores a user-defined ordering of issues for one board column and swimlane in a sprint, as a
 * blob of issue local ids on a "StateSortOrder" entity. getSortOrder decodes that blob as a
 * sequence of longs. set rewrites it after moving an issue, based on the issues currently in the
 * sprint for the entity's feature and state. cloneTo copies the swimlane id, state and order into
 * a new entity owned by another sprint.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.IssueExt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StateSortOrderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "StateSortOrder";

  public StateSortOrderImpl() {
    super();
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the entity to its column (the "state" link) and records the swimlane id; the column must
   * not be null.
   */
  protected Entity _constructor(long swimlaneId, @NotNull Entity column, String _entityType_) {
    if (column == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "1", "jetbrains/youtrack/agile/sprint/persistent/StateSortOrderImpl", "_constructor"));
    }
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "state", column);
    PrimitiveAssociationSemantics.set(entity, "swimlaneId", swimlaneId, Long.class);
    return entity;
  }

  /**
   * Returns the stored order lazily, as decoded from the "order" blob.
   */
  public Iterable<Long> getSortOrder(Entity entity) {
    return new OrderedLongIterable(PrimitiveAssociationSemantics.getBlob(entity, "order"));
  }

  /**
   * Both issues may be null. A null prev passes null as the anchor id instead of calling
   * getLocalId on it.
   */
  public void set(@Nullable final Entity issueToMove, @Nullable final Entity prev, Entity entity) {
    // OrderedIssuesIterable.move gets the moved issue's id, the anchor id, the current stored
    // order, and the local ids of the sprint's issues for this feature and state sorted by id. The
    // result replaces the "order" blob.
    PrimitiveAssociationSemantics.setBlob(entity, "order", OrderedIssuesIterable.move(IssueExt.getLocalId(issueToMove), (EntityOperations.equals(prev, null) ? null : IssueExt.getLocalId(prev)), ((StateSortOrderImpl) DnqUtils.getPersistentClassInstance(entity, "StateSortOrder")).getSortOrder(entity), Sequence.fromIterable(((SprintImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "sprint"), "Sprint")).getUnsecuredSortedByIdIssues(AssociationSemantics.getToOne(entity, "feature"), AssociationSemantics.getToOne(entity, "state"), AssociationSemantics.getToOne(entity, "sprint"))).select(new ISelector<Entity, Long>() {
      public Long select(Entity it) {
        return IssueExt.getLocalId(it);
      }
    })));
  }

  public void cloneTo(Entity sprint, Entity entity) {
    // The new entity reuses the same swimlane id and column; the Long property is unboxed into
    // constructor's long parameter.
    final Entity result = constructor((Long) PrimitiveAssociationSemantics.get(entity, "swimlaneId", Long.class, null), AssociationSemantics.getToOne(entity, "state"));
    AggregationAssociationSemantics.setManyToOne(sprint, "sortOrders", "sprint", result);
    // The order blob is copied as is, so the cloned sort order starts identical to the source.
    PrimitiveAssociationSemantics.setBlob(result, "order", PrimitiveAssociationSemantics.getBlob(entity, "order"));
    AggregationAssociationSemantics.createOneToMany(sprint, "sortOrders", "sprint", result);
  }

  /**
   * Static entry point that delegates to the registered instance for this entity type.
   */
  public static Entity constructor(long swimlaneId, @NotNull Entity column) {
    if (column == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "1", "jetbrains/youtrack/agile/sprint/persistent/StateSortOrderImpl", "constructor"));
    }
    return ((StateSortOrderImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(swimlaneId, column, __ENTITY_TYPE__);
  }
}
