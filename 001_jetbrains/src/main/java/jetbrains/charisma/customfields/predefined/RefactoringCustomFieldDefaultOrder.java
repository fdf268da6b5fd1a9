/*
 * Runs the supplied field manager's reApplyOrder and then records this refactoring. The ordering
 * logic lives in the manager, so if reApplyOrder throws, the refactoring is never recorded.
 */
package jetbrains.charisma.customfields.predefined;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.SuppliedFieldManager;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCustomFieldDefaultOrder extends Refactoring {
  public RefactoringCustomFieldDefaultOrder() {
  }

  public void apply(Entity metaDataEntity) {
    ((SuppliedFieldManager) ServiceLocator.getBean("suppliedFieldManager")).reApplyOrder();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaDataEntity);
  }
}
