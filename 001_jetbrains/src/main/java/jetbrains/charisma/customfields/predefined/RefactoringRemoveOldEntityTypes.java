/*
 * Deletes every stored entity of each listed legacy type name, then records the refactoring as
 * applied in the metadata entity.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveOldEntityTypes extends Refactoring {
  /**
   * Types are queried by name string, so adding a name here extends the deletion to that type.
   */
  private static final String[] OLD_ENTITY_TYPES = new String[]{"IssuePriority", "IssueState"};

  public RefactoringRemoveOldEntityTypes() {
  }

  public void apply(Entity metaDataEntity) {
    for (String typeName : OLD_ENTITY_TYPES) {
      for (Entity entity : QueryOperations.queryGetAll(typeName)) {
        EntityOperations.remove(entity);
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaDataEntity);
  }
}
