/*
 * Renames four workflows to names with the jetbrains-youtrack- prefix and records the refactoring
 * as applied. All four renames and the marker are written inside a single _Txn.run block.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

public class RefactoringRenameSuppliedWorkflows extends Refactoring {
  public RefactoringRenameSuppliedWorkflows() {
  }
  public void apply(Entity entity) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        rename("duplicates", "jetbrains-youtrack-duplicates");
        rename("updateFixBuild", "jetbrains-youtrack-updateFixBuild");
        rename("subsystemAssignee", "jetbrains-youtrack-subsystemAssignee");
        // The old name pingAssignee is not given a prefixed copy of itself but becomes
        // jetbrains-youtrack-dueDate.
        rename("pingAssignee", "jetbrains-youtrack-dueDate");
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringRenameSuppliedWorkflows.this.getName(), entity);
      }
    });
  }
  /**
   * Looks the workflow up by its current name and replaces its name with the new value. When no
   * workflow matches, it does nothing, so a missing workflow is simply skipped.
   */
  public void rename(String what, String with) {
    Entity workflow = WorkflowImpl.find(what);
    if (!(EntityOperations.equals(workflow, null))) {
      PrimitiveAssociationSemantics.set(workflow, "name", with, String.class);
    }
  }
}
