/*
 * Renames the Jetpass entity types and their id and URL properties to Ring names, then records
 * this refactoring as applied under its own name.
 */
package jetbrains.youtrack.ring.migration;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameToRing extends Refactoring {

  @Override
  public void apply(Entity currentUser) {
    RefactoringUtil.renameEntityType("JetpassSettings", "RingSettings");
    RefactoringUtil.renameEntityType("JetpassUserData", "RingUserData");
    // Flushing the type renames first matters because the property renames below refer to the
    // types by their new names, RingSettings and RingUserData.
    DnqUtils.getCurrentTransientSession().flush();
    RefactoringUtil.renameProperty("RingSettings", "jetpassURL", "url", String.class, this.getName());
    RefactoringUtil.renameProperty("RingUserData", "jetpassId", "ringUserId", String.class, this.getName());
    RefactoringUtil.renameProperty("UserGroup", "jetpassId", "ringGroupId", String.class, this.getName());
    DnqUtils.getCurrentTransientSession().flush();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(currentUser, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), currentUser);
  }
}
