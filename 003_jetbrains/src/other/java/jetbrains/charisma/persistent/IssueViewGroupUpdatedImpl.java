/*
 * Groups an issue view by update date, building on the shared date grouping. adjustFilter sets the
 * filter's update period from the key. The constructor reuses or creates the entity, then hands it
 * to the date group setup with the UPDATED column.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupUpdatedImpl extends IssueViewGroupDateImpl {
  // region Class Instantiating
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupUpdated", this);
  }
  // endregion

  @Override
  protected void adjustFilter(Entity filter, Object key, Entity parent) {
    // Uses a to-one link, so each call replaces any period already set on the filter.
    DirectedAssociationSemantics.setToOne(filter, "updatedPeriod", DnqUtils.cast(key, "DatePeriod"));
  }

  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (!(EntityOperations.equals(_entity, null))) {
      entity = _entity;
    } else {
      // region Class Instantiating
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupUpdated");
      // endregion
    }
    // The date setup takes the column after parent and owner, an argument order unlike the other
    // groups.
    IssueViewGroupDateImpl.constructor(parent, owner, IssueViewGroupingColumn.UPDATED, entity);
    return entity;
  }

}
