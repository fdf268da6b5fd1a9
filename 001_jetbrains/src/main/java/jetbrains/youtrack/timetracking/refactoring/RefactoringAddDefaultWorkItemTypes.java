/*
 * Adds the default work item types as a one-time migration. It first calls
 * WorkItemTypeImpl.restoreDefaultAutoAttached. Then, for each default type name, it gets a type
 * entity from findOrCreate and links that type to every TimeTrackingSettings entity. Finally it
 * records itself in ApplicationMetaData under getName(), so shouldApply returns false on later
 * runs.
 */
package jetbrains.youtrack.timetracking.refactoring;

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

public class RefactoringAddDefaultWorkItemTypes extends Refactoring {
  public void apply(final Entity entity) {
    WorkItemTypeImpl.restoreDefaultAutoAttached();
    // The settings query runs once and is turned into a list, so the same settings are reused for
    // every type name.
    final Iterable<Entity> timeTrackingSettings = Sequence.fromIterable(QueryOperations.queryGetAll("TimeTrackingSettings")).toListSequence();
    List<String> typeNamesToAdd = WorkItemTypeImpl.getDefaultTypeNames();
    for (String name : ListSequence.fromList(typeNamesToAdd)) {
      final Entity type = WorkItemTypeImpl.findOrCreate(name, new String[]{"name"});
      Sequence.fromIterable(timeTrackingSettings).visitAll(new IVisitor<Entity>() {
        public void visit(Entity settings) {
          // Links in both directions: the settings is added to the type's "usages" and the type to
          // the settings' "workItemTypes".
          UndirectedAssociationSemantics.createManyToMany(type, "usages", "workItemTypes", settings);
        }
      });
      // Flushes the current transient session once per type, after that type has been linked to
      // all settings.
      DnqUtils.getCurrentTransientSession().flush();
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), entity);
  }

  /**
   * The applied flag is looked up by getName(), so renaming the refactoring would make it apply
   * again.
   */
  public boolean shouldApply(Entity entity) {
    return !(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).refactoringApplied(getName(), entity));
  }
}
