/*
 * Adds a migration that finds each LocalizableMessage instance whose id, as read through the
 * behavior's getId, is null or empty, and calls the behavior's generateId on it. The constructor
 * registers a single anonymous refactoring. Its concept name picks the candidate nodes,
 * isApplicableInstanceNode filters them, and doUpdateInstanceNode changes them.
 */
package jetbrains.mps.internationalization.scripts;

import jetbrains.mps.internationalization.behavior.LocalizableMessage_Behavior;
import jetbrains.mps.lang.script.runtime.AbstractMigrationRefactoring;
import jetbrains.mps.lang.script.runtime.BaseMigrationScript;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

public class l10n_generateId_MigrationScript extends BaseMigrationScript {
  public l10n_generateId_MigrationScript(IOperationContext operationContext) {
    super("Generate id for i10n nodes with empty id");
    addRefactoring(new AbstractMigrationRefactoring(operationContext) {
      public String getName() {
        return "Generate id for i10n nodes with empty id";
      }
      public String getAdditionalInfo() {
        return "Generate id for i10n nodes with empty id";
      }
      public String getFqNameOfConceptToSearchInstances() {
        return "jetbrains.mps.internationalization.structure.LocalizableMessage";
      }
      // Returns false for any node whose id already has at least one character, so this script's
      // update step is not applied to those nodes.
      public boolean isApplicableInstanceNode(SNode targetNode) {
        return l10n_generateId_MigrationScript.isEmpty_9iwo6b_a0a0d0a0a0b0a(LocalizableMessage_Behavior.call_getId_6315199062417433849(targetNode));
      }
      public void doUpdateInstanceNode(SNode targetNode) {
        LocalizableMessage_Behavior.call_generateId_6315199062417438189(targetNode);
      }
      public boolean isShowAsIntention() {
        return false;
      }
    });
  }

  /**
   * Null and zero-length strings both count as empty. A string of spaces such as " " has length 1,
   * so it counts as a present id and is left alone.
   */
  public static boolean isEmpty_9iwo6b_a0a0d0a0a0b0a(String str) {
    return str == null || str.length() == 0;
  }
}
