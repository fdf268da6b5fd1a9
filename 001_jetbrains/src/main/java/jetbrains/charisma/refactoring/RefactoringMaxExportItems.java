/*
 * Sets maxExportItems to 500 on the entity looked up as the "applicationMetaData" bean, then
 * records itself as applied on the entity passed in.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringMaxExportItems extends Refactoring {

  @Override
  public void apply(Entity applicationMetaData) {
    // Writes unconditionally, replacing whatever limit was stored before.
    PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.valueOf(500), Integer.class);
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
