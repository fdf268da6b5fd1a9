/*
 * Overwrites the smtpFromPersonal property of the notificationsConfig entity with "Server", then
 * records the refactoring as applied under getName().
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringSetDefaultSmptFromPersonal extends Refactoring {
  public RefactoringSetDefaultSmptFromPersonal() {
  }

  public void apply(Entity applicationMetaData) {
    // The previous value is replaced whatever it was; no check is made first.
    PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationsConfig"), "smtpFromPersonal", "Server", String.class);
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
