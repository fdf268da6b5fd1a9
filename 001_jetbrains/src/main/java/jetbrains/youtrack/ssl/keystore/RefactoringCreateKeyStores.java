/*
 * One-time data migration that creates the key and trust storage entities. apply creates both only
 * when no KeyStorage entity exists, and only then records itself as applied under its name.
 * shouldApply returns true until that record exists. So when a KeyStorage already exists, nothing
 * is recorded and the check stays true.
 */
package jetbrains.youtrack.ssl.keystore;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateKeyStores extends Refactoring {

  @Override
  public void apply(final Entity storedAppliedRefactoriesEntity) {
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll("KeyStorage"))) {
      KeyStorageImpl.constructor();
      TrustStorageImpl.constructor();

      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(storedAppliedRefactoriesEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), storedAppliedRefactoriesEntity);
    }
  }

  @Override
  public boolean shouldApply(Entity storedAppliedRefactoriesEntity) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(storedAppliedRefactoriesEntity, "ApplicationMetaData")).refactoringApplied(this.getName(), storedAppliedRefactoriesEntity);
  }

}
