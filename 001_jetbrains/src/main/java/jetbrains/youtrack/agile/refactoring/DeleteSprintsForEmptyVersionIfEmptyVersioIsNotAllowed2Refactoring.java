/*
 * Data migration that removes sprints without a version from agiles whose version field may not be
 * empty, then commits and records itself as applied.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DeleteSprintsForEmptyVersionIfEmptyVersioIsNotAllowed2Refactoring extends Refactoring {

  public DeleteSprintsForEmptyVersionIfEmptyVersioIsNotAllowed2Refactoring() {
  }

  public void apply(final Entity app) {

    // Selects agiles where the versionField's ProjectCustomField does not have canBeEmpty equal to
    // true, so a false flag and an unset flag both qualify.
    TreeKeepingEntityIterable e1 = QueryOperations.query(null, "Agile", new UnaryNot(new LinksEqualDecorator("versionField", new PropertyEqual("canBeEmpty", Boolean.TRUE), "ProjectCustomField")));

    for (Entity agile : Sequence.fromIterable(e1)) {

      // For each agile, narrows its sprints link to those whose version link is null, then orders
      // them by the stored sprint order property; the order does not change which sprints are
      // removed.
      TreeKeepingEntityIterable e2 = QueryOperations.query(QueryOperations.query(AssociationSemantics.getToMany(agile, "sprints"), "Sprint", new LinkEqual("version", null)), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true));

      for (Entity s : Sequence.fromIterable(e2)) {
        EntityOperations.remove(s);
      }
    }

    // Deletions are flushed before the applied mark is saved.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), app);
  }
}
