/*
 * Repairs agile data in one pass. First it fills in each sprint profile's missing agile from its
 * sprint and clears its folder. Then, for every agile with WIP limits, it keeps one limit per
 * state name and moves that limit from the state onto the agile column of the same name.
 * Duplicates and limits with no matching column go into one shared list, are deleted after a
 * flush, and each touched agile's wipLimits link is emptied. Last, the refactoring is recorded as
 * applied.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class FixWipLimitsAndAgileSprintProfilesAndAgileNamesRefactoring_JT_16815 extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    for (Entity profile : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("AgileUserProfileSprint")))) {
      Entity agile = DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(profile, "agile"), "Agile");
      Entity sprint = DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(profile, "sprint"), "Sprint");
      // A profile without an agile takes the agile of its sprint instead.
      if (EntityOperations.equals(agile, null)) {
        DirectedAssociationSemantics.setToOne(profile, "agile", AssociationSemantics.<Entity>getToOne(sprint, "agile"));
      }
      // The folder link is cleared on every profile, whether or not its agile was filled in.
      DirectedAssociationSemantics.setToOne(profile, "folder", null);
    }
    // Limits collected here across all agiles are deleted together after the main loop.
    Collection<Entity> toDelete = CollectionSequence.fromCollection(new ArrayList<Entity>());
    // A set, so each agile that had limits is recorded once and later has its wipLimits link
    // cleared.
    Collection<Entity> agiles = CollectionSequence.fromCollection(new HashSet<Entity>());
    for (Entity agile : Sequence.fromIterable((((Iterable<Entity>) QueryOperations.queryGetAll("Agile"))))) {
      Iterable<Entity> wipLimits = AssociationSemantics.<Entity>getToMany(agile, "wipLimits");
      // Agiles without limits are left untouched and are not added to the set.
      if (QueryOperations.isEmpty(wipLimits)) {
        continue;
      }
      CollectionSequence.fromCollection(agiles).addElement(agile);
      // Groups limits by the name of their state field, so two limits on states with equal names
      // count as duplicates.
      final Map<String, Entity> nameToLimits = MapSequence.fromMap(new HashMap<String, Entity>());
      for (Entity wipLimit : Sequence.fromIterable(wipLimits)) {
        Entity state = DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(wipLimit, "state"), "Field");
        String stateName = PrimitiveAssociationSemantics.<String>get(state, "name", String.class, null);
        Entity current = MapSequence.fromMap(nameToLimits).get(stateName);
        if (EntityOperations.equals(current, null)) {
          MapSequence.fromMap(nameToLimits).put(stateName, wipLimit);
          continue;
        }
        // Of two limits on the same state name, the one with the larger local id wins. For ids 4
        // and 9 on "Open", 9 stays in the map and 4 is queued for deletion, in either visiting
        // order.
        if (current.getId().getLocalId() < wipLimit.getId().getLocalId()) {
          MapSequence.fromMap(nameToLimits).put(stateName, wipLimit);
          CollectionSequence.fromCollection(toDelete).addElement(current);
        } else {
          CollectionSequence.fromCollection(toDelete).addElement(wipLimit);
        }
      }
      for (Entity wipLimit : Sequence.fromIterable(MapSequence.fromMap(nameToLimits).values())) {
        Entity state = DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(wipLimit, "state"), "Field");
        // Unlinks the survivor from its state and agile and clears both aggregation link-name
        // properties before attaching it to a column.
        DirectedAssociationSemantics.setToOne(wipLimit, "state", null);
        DirectedAssociationSemantics.setToOne(wipLimit, "agile", null);
        PrimitiveAssociationSemantics.set(wipLimit, "__PARENT_TO_CHILD_LINK_NAME__", null);
        PrimitiveAssociationSemantics.set(wipLimit, "__CHILD_TO_PARENT_LINK_NAME__", null);
        // The state is read before the unlink above, and its name selects the first column setting
        // of this agile with the same name.
        UndirectedAssociationSemantics.<Entity>setOneToOne(wipLimit, "column", "wipLimit", QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(agile, "columnSettings"), "AgileColumn", new PropertyEqual("name", PrimitiveAssociationSemantics.<String>get(state, "name", String.class, null)))));
        // If no column got linked, this survivor is deleted as well.
        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(wipLimit, "column"), null)) {
          CollectionSequence.fromCollection(toDelete).addElement(wipLimit);
        }
      }
    }
    for (Entity wipLimit : CollectionSequence.fromCollection(toDelete)) {
      // Each limit being removed gets a newly created column with a random suffix, made through
      // the first agile in the store, so that the limit and its column can be removed together
      // below.
      UndirectedAssociationSemantics.<Entity>setOneToOne(wipLimit, "column", "wipLimit", ((AgileImpl) DnqUtils.getPersistentClassInstance(QueryOperations.<Entity>getFirst(QueryOperations.<Entity>queryGetAll("Agile")), "Agile")).getOrCreateColumn("hundredPercentNotExists" + Math.random(), QueryOperations.<Entity>getFirst(QueryOperations.<Entity>queryGetAll("Agile"))));
    }
    // Flushes so the new column links are stored before the entities are removed.
    DnqUtils.getCurrentTransientSession().flush();
    for (Entity wipLimit : CollectionSequence.fromCollection(toDelete)) {
      // The column is read before its limit is removed.
      Entity fakeColumn = AssociationSemantics.<Entity>getToOne(wipLimit, "column");
      EntityOperations.remove(wipLimit);
      EntityOperations.remove(fakeColumn);
    }
    CollectionSequence.fromCollection(agiles).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        AggregationAssociationSemantics.<Entity>clearOneToMany(it, "wipLimits");
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
