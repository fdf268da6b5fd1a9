/*
 * Data migration that deletes each Agile entity with no versionField link, commits the deletions,
 * and records itself as applied under its name.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DeleteAgilesWithoutVersionFieldRefactoring extends Refactoring {
  public DeleteAgilesWithoutVersionFieldRefactoring() {
  }

  public void apply(final Entity app) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Only a missing versionField qualifies; agiles that have any version field set are kept.
        if (EntityOperations.equals(AssociationSemantics.getToOne(it, "versionField"), null)) {
          EntityOperations.remove(it);
        }
      }
    });
    // The intermediate commit flushes the removals before the applied mark is saved through the
    // application's ApplicationMetaData instance, so the mark is written after the deletions.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), app);
  }
}
