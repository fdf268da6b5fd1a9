/*
 * Reacts to a version entity being removed by finding Sprint entities whose versionName property
 * equals the removed entity's name. Each matching sprint is checked against the versions of its
 * own board, reached through the sprint's agile link and that board's version bundles, and is
 * removed only if none of them shares the name.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class VersionsListener extends EntityAdapter<Entity> {
  // Removes sprints bound to the removed version unless another version with the same name remains on the board
  public void removedSync(final Entity removed) {
    // Sprints are matched by the name string rather than by a link, so sprints of every board with
    // that version name are visited, and each is judged separately by its own board's versions.
    for (Entity sprint : Sequence.fromIterable(QueryOperations.query(null, "Sprint", new PropertyEqual("versionName", (String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null))))) {
      // Turns the board's version bundles into one flat sequence of their child version entities.
      Iterable<Entity> allVersions = Sequence.fromIterable(AgileExt.getAllVersionBundles(AssociationSemantics.getToOne(sprint, "agile"))).translate(new ITranslator2<Entity, Entity>() {
        public Iterable<Entity> translate(Entity it) {
          return AssociationSemantics.getToMany(it, "children");
        }
      });
      // The removed entity is excluded so it cannot count as its own substitute; only other
      // versions with the same name keep the sprint alive.
      Iterable<Entity> substitutors = QueryOperations.exclude(QueryOperations.query(allVersions, "Field", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null))), QueryOperations.singleton(removed));
      // For example, if version 1.0 is removed and no other bundle of the board has a 1.0, the
      // sprint is deleted; if a second 1.0 exists in another bundle, the sprint stays.
      if (QueryOperations.isEmpty(substitutors)) {
        EntityOperations.remove(sprint);
      }
    }
  }
}
