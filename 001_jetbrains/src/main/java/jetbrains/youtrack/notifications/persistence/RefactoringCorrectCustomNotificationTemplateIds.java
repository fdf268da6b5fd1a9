/*
 * One-off data migration that strips the custom_ marker from the template id of every
 * CustomNotificationTemplate entity. It then records itself as applied under its name.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCorrectCustomNotificationTemplateIds extends Refactoring {

  @Deprecated
  public RefactoringCorrectCustomNotificationTemplateIds() {
    super();
  }

  @Override
  public void apply(Entity refactoring) {
    // The query result is turned into a list before the loop rewrites freemarkerId on each entity.
    for (final Entity template : Sequence.fromIterable(QueryOperations.queryGetAll("CustomNotificationTemplate")).toListSequence()) {
      String newId = (String) PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null);
      // replaceFirst reads the marker as a regex, but it has no special characters, and only its
      // first occurrence is removed. For example, custom_issueCreated becomes issueCreated; ids
      // without the marker are written back unchanged.
      newId = newId.replaceFirst(CUSTOM_ID_PREFIX, "");
      PrimitiveAssociationSemantics.set(template, "freemarkerId", newId, String.class);
    }
  
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(refactoring, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), refactoring);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Returned by getName and stored in the applied-refactoring record.
   */
  private static final String NAME = "Correct custom notification template ids";
  private static final String CUSTOM_ID_PREFIX = "custom_";

}
