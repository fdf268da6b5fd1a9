/*
 * Groups a view by resolution date on top of IssueViewGroupDateImpl, giving each new child's
 * filter a single resolved period rather than a set of values.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupResolvedImpl extends IssueViewGroupDateImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupResolved", this);
  }
  @Override
  protected void adjustFilter(Entity filter, Object value, Entity _this) {
    // setToOne replaces any period already on the filter; the value must be a DatePeriod entity.
    DirectedAssociationSemantics.setToOne(filter, "resolvedPeriod", DnqUtils.<Entity>cast(value, "DatePeriod"));
  }
  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupResolved");
    } else {
      entity = _entity;
    }
    IssueViewGroupDateImpl.constructor(parent, owner, IssueViewGroupingColumn.RESOLVED, entity);
    return entity;
  }
}
