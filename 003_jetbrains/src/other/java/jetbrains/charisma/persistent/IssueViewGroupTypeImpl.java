/*
 * Groups an issue view's issues by issue type, bound to the TYPE grouping column.
 * collectExpectedChildren reads the view's issues through the filter's parent and maps each
 * distinct type entry's name to its entity. adjustFilter links the child filter to the type given
 * as key. The static constructor reuses or creates the entity before the shared group setup.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupTypeImpl extends IssueViewGroupImpl {
  // region Class Instantiating
  @Override
  public void run() {
    // Makes DnqUtils return this object for the "IssueViewGroupType" class name.
    DnqUtils.setPersistentClassInstance("IssueViewGroupType", this);
  }
  // endregion

  @Override
  protected void collectExpectedChildren(Map<String, Object> expectedChildren, final Entity filter) {
    final IssueViewImpl view = (IssueViewImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(filter, "parent"), "IssueView");
    for (Entity _issue : Sequence.fromIterable(QueryOperations.selectDistinct(view.getIssues(AssociationSemantics.getToOne(filter, "parent")), "type"))) {
      // The default here is null rather than a label, so an entry with no name is stored under a
      // null key; duplicate names keep only the last entity.
      MapSequence.fromMap(expectedChildren).put((String) PrimitiveAssociationSemantics.get(_issue, "name", String.class, null), _issue);
    }
  }

  @Override
  protected void adjustFilter(Entity filter, Object key, Entity parent) {
    // There is no null branch: the cast key is always added to the filter's types link.
    DirectedAssociationSemantics.createToMany(filter, "types", DnqUtils.cast(key, "IssueType"));
  }

  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (!(EntityOperations.equals(_entity, null))) {
      entity = _entity;
    } else {
      // region Class Instantiating
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupType");
      // endregion
    }
    // Binds the group to the TYPE column during shared setup.
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.TYPE, parent, owner, entity);
    return entity;
  }

}
