/*
 * Clears the isBeingImported flag on each Project where it is true, and does nothing in test mode
 * because shouldApply then returns false. apply writes no applied-refactoring record to the
 * metadata entity.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class RefactoringSetAllProjectsNotBeingImported extends Refactoring {

  public RefactoringSetAllProjectsNotBeingImported() {
  }

  public boolean shouldApply(Entity applicationMetaData) {
    return !(ConfigurationUtil.isTestMode());
  }

  public void apply(Entity applicationMetaData) {
    // The query selects only projects whose flag is true, so projects that are already false are
    // not touched.
    for (Entity project : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "Project", new PropertyEqual("isBeingImported", true))))) {
      PrimitiveAssociationSemantics.set(project, "isBeingImported", false, Boolean.class);
    }
  }
}
