/*
 * Moves WIP limits that are still tied to a board by state name onto that board's columns. It then
 * empties the wipLimits aggregate of each affected board and records this refactoring as applied.
 * A HashSet gathers the touched boards, so each is cleared once, after all limits have been moved.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.HashSet;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class FixWIPLimitForEAP extends Refactoring {

  public FixWIPLimitForEAP() {
  }

  public void apply(final Entity metaData) {
    final Collection<Entity> agiles = CollectionSequence.fromCollection(new HashSet<Entity>());
    Sequence.fromIterable(QueryOperations.queryGetAll("WIPLimit")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity limit) {
        // A missing state name reads as the empty string. Limits with an empty name, or with no
        // board, stay untouched, and their board is not cleared on their account.
        String stateName = (String) PrimitiveAssociationSemantics.get(limit, "stateName", "");
        if (stateName != null && stateName.length() > 0) {
          Entity agile = DnqUtils.cast(AssociationSemantics.getToOne(limit, "agile"), "Agile");
          if (!(EntityOperations.equals(agile, null))) {
            AgileImpl agileImpl = (AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile");
            // The column is found or created by state name, then linked one-to-one with the limit
            // through its wipLimit and column ends.
            Entity column = agileImpl.getOrCreateColumn(stateName, agile);
            UndirectedAssociationSemantics.setOneToOne(column, "wipLimit", "column", limit);
            // The state name, both link-name properties and the agile link are cleared, so the
            // limit is reachable only through its column.
            PrimitiveAssociationSemantics.set(limit, "stateName", null);
            PrimitiveAssociationSemantics.set(limit, "__PARENT_TO_CHILD_LINK_NAME__", null);
            PrimitiveAssociationSemantics.set(limit, "__CHILD_TO_PARENT_LINK_NAME__", null);
            DirectedAssociationSemantics.setToOne(limit, "agile", null);
            CollectionSequence.fromCollection(agiles).addElement(agile);
          }
        }
      }
    });
    CollectionSequence.fromCollection(agiles).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Clearing runs after the visit finishes, and only for boards that had at least one limit
        // moved.
        AggregationAssociationSemantics.clearOneToMany(it, "wipLimits");
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaData);
  }
}
