/*
 * Installs the supplied workflows, then records this refactoring as applied in the application
 * metadata, so later calls to shouldApply return false.
 */
package jetbrains.youtrack.workflow.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.ext.SuppliedWorkflows;

public class RefactoringInstallSuppliedWorkflows extends Refactoring {
  public boolean shouldApply(Entity entity) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).refactoringApplied(this.getName(), entity);
  }
  public void apply(Entity entity) {
    // The install call runs outside any transaction. The applied marker is saved afterwards in its
    // own transaction, so if install throws, nothing is recorded.
    SuppliedWorkflows.install(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringInstallSuppliedWorkflows.this.getName(), entity);
      }
    });
  }
}
