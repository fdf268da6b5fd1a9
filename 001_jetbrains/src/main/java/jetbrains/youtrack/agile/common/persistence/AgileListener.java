/*
 * Keeps an Agile entity's dependent data in step when the entity is updated. updatedSync runs
 * three handlers in a fixed order, and each compares the pre-change state (read through the
 * TransientEntity change tracking of oldEntity) with newEntity. The first regenerates the default
 * backlog query. The second adds or removes column settings and hidden states to match the state
 * values of the current projects. The third deletes sprints whose version value no longer exists
 * in any remaining project.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileListener extends EntityAdapter<Entity/*Agile*/> {
  /**
   * Each handler checks its own change conditions and returns early when nothing relevant changed,
   * so a single update may trigger none, some or all of them.
   */
  @Override public void updatedSync(Entity oldEntity, Entity newEntity) {
    hangleChangesForBacklogUpdate(oldEntity, newEntity);
    handleProjectsChangeForAgileColumnsUpdate(oldEntity, newEntity);
    handleVersionsBundleChange(oldEntity, newEntity);
  }

  // only the system default backlog query is updated; a user-defined one is left as is
  public void hangleChangesForBacklogUpdate(final Entity oldEntity, final Entity newEntity) {
    // The |= combines both checks, so a change to either the projects or the versionPrototype link
    // makes the backlog query a candidate for regeneration.
    boolean needToUpdateBacklogQuery = EntityOperations.hasChanges(((TransientEntity) oldEntity), "projects");
    needToUpdateBacklogQuery |= EntityOperations.hasChanges(((TransientEntity) oldEntity), "versionPrototype");
    // Leaves early when neither link changed, when the agile has no default backlog query, when it
    // has no backlog, or when the backlog link itself changed in this same update.
    if (!needToUpdateBacklogQuery ||
        !AgileExt.hasDefaultBacklogQuery(oldEntity) ||
        EntityOperations.equals(AssociationSemantics.<Entity>getToOne(oldEntity, ("backlog")), null) ||
        EntityOperations.hasChanges(((TransientEntity) oldEntity), "backlog")) {
      return;
    }
    // The query is generated from the new state and written onto the backlog that the new state
    // points to.
    PrimitiveAssociationSemantics.set(((Entity) AssociationSemantics.<Entity>getToOne(newEntity, ("backlog"))), ("query"),
        AgileExt.generateBacklogQuery(newEntity), String.class);
  }

  public void handleProjectsChangeForAgileColumnsUpdate(final Entity oldEntity, final Entity newEntity) {
    if (!EntityOperations.hasChanges(((TransientEntity) oldEntity), "projects")) {
      return;
    }

    // Rebuilds the pre-change project list as the current links minus the added links, plus the
    // removed links. For example, current {A,B} after adding B and removing C gives {A,B} minus
    // {B} plus {C}, which is {A,C}.
    Iterable<Entity> oldProjects = QueryOperations.concat(
        QueryOperations.exclude(
            AssociationSemantics.getToMany(oldEntity, ("projects")),
            AssociationSemantics.getAddedLinks(((TransientEntity) oldEntity), "projects")
        ),
        AssociationSemantics.<Entity>getRemovedLinks(((TransientEntity) oldEntity), "projects")
    );
    Iterable<Entity> currentProjects = AssociationSemantics.getToMany(newEntity, ("projects"));
    // Column names are the possible values of the state prototype across the projects; old columns
    // use the old prototype and current columns the new one.
    Iterable<String> oldColumns = AgileImpl.getPossibleValues(oldProjects, ((Entity) AssociationSemantics.<Entity>getToOne(oldEntity, ("statePrototype"))));
    Iterable<String> currentColumns = AgileImpl.getPossibleValues(currentProjects, ((Entity) AssociationSemantics.<Entity>getToOne(newEntity, ("statePrototype"))));
    // The hidden states are copied into a new set so the two loops below can edit it.
    Set<String> hiddenStates = SetSequence.fromSetWithValues(new HashSet<String>(), AgileExt.getHiddenStates(newEntity));

    // Values offered before but not now: for each one, the column setting with that name is
    // removed and the value leaves the hidden set.
    Iterable<String> deletedColumns = Sequence.fromIterable(oldColumns).subtract(Sequence.fromIterable(currentColumns));
    for (String deleted : deletedColumns) {
      Entity column = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(newEntity, ("columnSettings")),
          "AgileColumn",
          new PropertyEqual("name", deleted)));
      EntityOperations.remove(column);
      SetSequence.fromSet(hiddenStates).removeElement(deleted);
    }

    // Values new to the current projects are added to the hidden set and get a column setting
    // through getOrCreateColumn.
    Iterable<String> addedColumns = Sequence.fromIterable(currentColumns).subtract(Sequence.fromIterable(oldColumns));
    for (String newColumn : addedColumns) {
      SetSequence.fromSet(hiddenStates).addElement(newColumn);
      ((AgileImpl) DnqUtils.getPersistentClassInstance(newEntity, "Agile")).getOrCreateColumn(newColumn, newEntity);
    }
  }

  public void handleVersionsBundleChange(final Entity oldEntity, final Entity newEntity) {
    // Only a change of projects can make version values disappear, so any other update is ignored.
    if (!EntityOperations.hasChanges(((TransientEntity) oldEntity), "projects")) {
      return;
    }

    Iterable<Entity> oldProjects = QueryOperations.concat(
        QueryOperations.exclude(
            AssociationSemantics.getToMany(oldEntity, ("projects")),
            AssociationSemantics.getAddedLinks(((TransientEntity) oldEntity), "projects")
        ),
        AssociationSemantics.<Entity>getRemovedLinks(((TransientEntity) oldEntity), "projects")
    );
    Iterable<Entity> currentProjects = AssociationSemantics.getToMany(newEntity, ("projects"));
    // When the current projects still contain all the old ones (only additions), no version can be
    // lost and nothing is deleted.
    if (Sequence.fromIterable(currentProjects).containsSequence(Sequence.fromIterable(oldProjects))) {
      return;
    }

    // Lost versions are the removed projects' values minus those the remaining projects still
    // offer; for example, removed {1.0, 2.0} and remaining {2.0} leaves 1.0.
    Iterable<String> removedProjectsVersions = AgileImpl.getPossibleValues(AssociationSemantics.<Entity>getRemovedLinks(
        ((TransientEntity) oldEntity),
        "projects"),
        ((Entity) AssociationSemantics.<Entity>getToOne(newEntity, ("versionPrototype"))));
    Iterable<String> currentVersions = AgileImpl.getPossibleValues(AssociationSemantics.getToMany(newEntity, ("projects")), ((Entity) AssociationSemantics.<Entity>getToOne(newEntity, ("versionPrototype"))));
    Iterable<String> lostVersions = Sequence.fromIterable(removedProjectsVersions).subtract(Sequence.fromIterable(currentVersions));

    Sequence.fromIterable(lostVersions).visitAll(new IVisitor<String>() {
      public void visit(String it) {
        // Looks up the sprint for each lost version value; a value with no sprint is skipped.
        Entity sprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(newEntity, "Agile")).getSprint(it, newEntity);
        if (!EntityOperations.equals(sprint, null)) {
          EntityOperations.remove(sprint);
        }
      }
    });
  }
}
