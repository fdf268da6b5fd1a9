/*
 * Adds a migration that calls the behavior's regenerateId on LocalizableMessage instances. Unlike
 * the generate-id script, it applies to every instance, not only those with an empty id. The
 * constructor registers one anonymous refactoring, and its name and info text warn that old ids
 * are lost.
 */
package jetbrains.mps.internationalization.scripts;

import jetbrains.mps.internationalization.behavior.LocalizableMessage_Behavior;
import jetbrains.mps.lang.script.runtime.AbstractMigrationRefactoring;
import jetbrains.mps.lang.script.runtime.BaseMigrationScript;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

public class l10n_regenerateId_MigrationScript extends BaseMigrationScript {
  public l10n_regenerateId_MigrationScript(IOperationContext operationContext) {
    super("Regenerate id for all i10n nodes");
    addRefactoring(new AbstractMigrationRefactoring(operationContext) {
      public String getName() {
        return "Regenerate id for all i10n nodes. OLD IDs WILL BE LOST.";
      }
      public String getAdditionalInfo() {
        return "Regenerate id for all i10n nodes. OLD IDs WILL BE LOST.";
      }
      public String getFqNameOfConceptToSearchInstances() {
        return "jetbrains.mps.internationalization.structure.LocalizableMessage";
      }
      public boolean isApplicableInstanceNode(SNode targetNode) {
        // Every candidate node qualifies, including nodes that already have an id, so the update
        // step also runs on them.
        return true;
      }
      public void doUpdateInstanceNode(SNode targetNode) {
        LocalizableMessage_Behavior.call_regenerateId_6315199062417437906(targetNode);
      }
      public boolean isShowAsIntention() {
        return false;
      }
    });
  }
}
