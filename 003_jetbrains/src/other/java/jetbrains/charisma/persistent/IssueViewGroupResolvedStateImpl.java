/*
 * Splits a view into two fixed children, Unresolved and Resolved, and gives each child a filter
 * listing every issue state whose resolved flag matches that child.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupResolvedStateImpl extends IssueViewGroupImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupResolvedState", this);
  }
  @Override
  protected void collectExpectedChildren(Map<String, Object> expectedChildren, Entity _this) {
    // The children do not depend on the parent's issues; the Boolean values are what adjustFilter
    // unboxes.
    MapSequence.fromMap(expectedChildren).put("Unresolved", Boolean.FALSE);
    MapSequence.fromMap(expectedChildren).put("Resolved", Boolean.TRUE);
  }
  @Override
  protected void adjustFilter(final Entity filter, Object value, Entity _this) {
    // A null or non-Boolean value fails here with a NullPointerException or ClassCastException
    // before the filter is changed.
    final boolean resolved = (Boolean) value;
    // Scans every IssueState and adds each whose isResolved equals the value; for Resolved, value
    // TRUE, all resolved states go into the filter's states set, and for Unresolved all the
    // others.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueState", new QueryTree.GetAll())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity state) {
        return ((IssueStateImpl) DnqUtils.getPersistentClassInstance(state, "IssueState")).isResolved(state) == resolved;
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity state) {
        DirectedAssociationSemantics.createToMany(filter, "states", state);
      }
    });
  }
  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupResolvedState");
    } else {
      entity = _entity;
    }
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.RESOLVED_STATE, parent, owner, entity);
    return entity;
  }
}
