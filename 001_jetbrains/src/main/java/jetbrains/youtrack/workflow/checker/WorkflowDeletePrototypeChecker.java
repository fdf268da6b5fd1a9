/*
 * Reports the problems that deleting a custom field prototype would cause, by passing the projects
 * of its instances and a callback that removes the prototype to emulateMetaDataChange, then
 * wrapping each entity it returns as a problem.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeChecker;
import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class WorkflowDeletePrototypeChecker extends DeletePrototypeChecker {
  @Override
  public Iterable<? extends DeletePrototypeProblem> getProblems(final Entity prototype) {
    // Each instance is mapped to its "project" and collected into a list; select does not
    // deduplicate, so two instances in one project list it twice.
    return Sequence.fromIterable(CheckerExtensions.emulateMetaDataChange(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(prototype, "instances"))).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return AssociationSemantics.getToOne(it, "project");
      }
    }).toListSequence(), new _FunctionTypes._void_P0_E0() {
      // The removal is not run here; it is handed to emulateMetaDataChange as a callback.
      public void invoke() {
        EntityOperations.remove(prototype);
      }
    })).select(new ISelector<Entity, DeletePrototypeRuleProblem>() {
      // Each returned entity yields one problem holding the prototype, that entity's "projects"
      // and the entity itself.
      public DeletePrototypeRuleProblem select(Entity it) {
        return new DeletePrototypeRuleProblem(prototype, AssociationSemantics.getToMany(it, "projects"), it);
      }
    });
  }
}
