/*
 * Migration that deletes every DefaultNotificationTemplate entity and then records itself as
 * applied under its name.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveDefaultNotificationTemplates extends Refactoring {

  @Deprecated
  public RefactoringRemoveDefaultNotificationTemplates() {
    super();
  }

  @Override
  public void apply(Entity refactoring) {
    // The matches are copied into a list before any entity is removed, so the loop walks a fixed
    // set.
    for (final Entity template : Sequence.fromIterable(QueryOperations.queryGetAll("DefaultNotificationTemplate")).toListSequence()) {
      EntityOperations.remove(template);
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(refactoring, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), refactoring);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Returned by getName and stored as the applied-refactoring record.
   */
  private static final String NAME = "Remove default notifications templates (restored)";

}
