/*
 * Deletes every RecentCommand entity and records the refactoring as applied, but only when the
 * base check passes and the stored version is below 101.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveRecentCommands extends Refactoring {
  @Override
  public boolean shouldApply(Entity metaData) {
    // A missing version reads as 999, so metadata without a version never qualifies.
    return super.shouldApply(metaData) && PrimitiveAssociationSemantics.<Integer>get(metaData, "version", Integer.class, 999) < 101;
  }

  @Override
  public void apply(Entity metaData) {
    Iterable<Entity> recentCommands = QueryOperations.queryGetAll("RecentCommand");
    // Removes each entity the all-RecentCommand query returns; no filtering is done.
    Sequence.fromIterable(recentCommands).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }
}
