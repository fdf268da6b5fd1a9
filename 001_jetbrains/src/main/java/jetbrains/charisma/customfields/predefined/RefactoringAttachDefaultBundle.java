/*
 * Calls getPrototype on the issue type field only for the side effect noted inline, discards the
 * result, and then records the refactoring as applied in the metadata entity.
 */
package jetbrains.charisma.customfields.predefined;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAttachDefaultBundle extends Refactoring {
  public RefactoringAttachDefaultBundle() {
  }

  public void apply(Entity metaDataEntity) {
    ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getPrototype(); //we create default bundle here
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaDataEntity);
  }
}
