/*
 * Groups by creation date. It inherits the period folders and child ordering from
 * IssueViewGroupDateImpl and changes only how a period is written into a filter and which column
 * it passes to the constructor.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupCreatedImpl extends IssueViewGroupDateImpl {
  public IssueViewGroupCreatedImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupCreated", this);
  }

  @Override
  protected void adjustFilter(Entity filter, Object value, Entity entity) {
    // setToOne stores the period as the single createdPeriod link, replacing any earlier one,
    // whereas the version groups add to a to-many set.
    DirectedAssociationSemantics.setToOne(filter, "createdPeriod", DnqUtils.<Entity>cast(value, "DatePeriod"));
  }

  public static Entity constructor(Entity parent, Entity owner, Entity existingEntity) {
    Entity result;
    if (EntityOperations.equals(existingEntity, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupCreated");
    } else {
      result = existingEntity;
    }
    // The date constructor takes parent and owner before the column, which is a different argument
    // order from IssueViewGroupImpl.constructor.
    IssueViewGroupDateImpl.constructor(parent, owner, IssueViewGroupingColumn.CREATED, result);
    return result;
  }
}
