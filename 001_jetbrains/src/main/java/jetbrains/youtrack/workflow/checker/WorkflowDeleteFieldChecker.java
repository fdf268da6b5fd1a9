/*
 * Lists the workflow rule problems that deleting a custom field would cause in each affected
 * project. It finds every project attached to the field's bundle and replays the deletion through
 * CheckerExtensions.emulateMetaDataChange, limited to that one project. Each entity that call
 * yields becomes a BrokenRuleProblem naming the field and the project.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.DeleteFieldChecker;
import jetbrains.charisma.customfields.complex.common.DeleteFieldProblem;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class WorkflowDeleteFieldChecker extends DeleteFieldChecker {
  public WorkflowDeleteFieldChecker() {
  }

  public List<? extends DeleteFieldProblem> getDeleteFieldProblems(final Entity field) {
    final List<DeleteFieldProblem> foundProblems = ListSequence.fromList(new ArrayList<DeleteFieldProblem>());
    // selectDistinct on project visits each project once, even when several of its
    // BundleProjectCustomField entries share the bundle; with no such entries, the result is an
    // empty list.
    for (final Entity project : Sequence.fromIterable(QueryOperations.selectDistinct(QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", AssociationSemantics.getToOne(field, "bundle"))), "project")).toListSequence()) {
      ListSequence.fromList(foundProblems).addSequence(Sequence.fromIterable(CheckerExtensions.emulateMetaDataChange(QueryOperations.singleton(project), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Runs only when emulateMetaDataChange invokes it.
          EntityOperations.remove(field);
        }
      })).select(new ISelector<Entity, BrokenRuleProblem>() {
        public BrokenRuleProblem select(Entity it) {
          return new BrokenRuleProblem(field, project, it);
        }
      }));
    }
    return foundProblems;
  }
}
