/*
 * Turns on the enableJabberBot flag of the notifications configuration entity taken from the
 * service locator, then records the refactoring as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringEnableJabberBot extends Refactoring {

  @Override
  public void apply(Entity entity) {
    // The bean is cast to Entity, so the flag is stored as a persistent Boolean property.
    PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabberBot", Boolean.valueOf(true), Boolean.class);
    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(getName(), entity);
  }
}
