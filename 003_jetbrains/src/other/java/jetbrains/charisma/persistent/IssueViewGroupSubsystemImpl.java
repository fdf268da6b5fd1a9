/*
 * Groups an issue view's issues by subsystem, bound to the SUBSYSTEM grouping column.
 * collectExpectedChildren finds the view through the filter's parent and fills a map from display
 * name to entity. adjustFilter narrows a child filter to one subsystem, or to issues without one
 * when the key is null. The static constructor either reuses the given entity or creates a
 * transient one, then runs the shared group setup.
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

public class IssueViewGroupSubsystemImpl extends IssueViewGroupImpl {
  // region Class Instantiating
  @Override
  public void run() {
    // Registers this object as the instance DnqUtils returns for the "IssueViewGroupSubsystem"
    // class name, so lookups by that name reach these overrides.
    DnqUtils.setPersistentClassInstance("IssueViewGroupSubsystem", this);
  }
  // endregion

  @Override
  protected void collectExpectedChildren(Map<String, Object> expectedChildren, final Entity filter) {
    // The filter's parent is both the entity resolved to the IssueView implementation and the
    // argument whose issues are read, so a filter without a parent cannot be grouped.
    final IssueViewImpl view = (IssueViewImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(filter, "parent"), "IssueView");
    for (Entity _issue : Sequence.fromIterable(QueryOperations.selectDistinct(view.getIssues(AssociationSemantics.getToOne(filter, "parent")), "subsystem"))) {
      // Entries are keyed by name, so a later entity with the same name replaces an earlier one;
      // an unset name falls back to the "<no subsystem>" label.
      MapSequence.fromMap(expectedChildren).put((String) PrimitiveAssociationSemantics.get(_issue, "name", String.class, "<no subsystem>"), _issue);
    }
  }

  @Override
  protected void adjustFilter(Entity filter, Object key, final Entity parent) {
    final Entity subsystem = DnqUtils.cast(key, "ProjectSubsystem");
    // A null key marks the filter with the noSubsystem flag instead of adding a link, so
    // unassigned issues still get their own group.
    if (EntityOperations.equals(subsystem, null)) {
      PrimitiveAssociationSemantics.set(filter, "noSubsystem", Boolean.valueOf(true), Boolean.class);
    } else {
      DirectedAssociationSemantics.createToMany(filter, "subsystems", subsystem);
    }
  }

  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    // A non-null entity is reused as is; only a null one makes a new entity in the current
    // transient session.
    if (!(EntityOperations.equals(_entity, null))) {
      entity = _entity;
    } else {
      // region Class Instantiating
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupSubsystem");
      // endregion
    }
    // Shared setup receives the SUBSYSTEM column together with the parent, owner and chosen
    // entity.
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.SUBSYSTEM, parent, owner, entity);
    return entity;
  }

}
