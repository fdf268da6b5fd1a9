/*
 * Keeps each agile board's column settings and hidden-state list in step with field entities as
 * they are added, renamed or removed. Every callback first calls getAffectedAgiles, which scans
 * all Agile entities and keeps those whose column bundles include the changed field's bundle.
 * Columns are matched to fields by name. One board can draw columns from several bundles, so a
 * removal or rename changes a column only when no other bundle on that board still supplies the
 * name. Newly created columns also have their name appended to the board's hidden-state list.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ColumnsListener extends EntityAdapter<Entity> {

  @Override
  public void removedSync(final Entity removed) {
    for (Entity agile : Sequence.fromIterable(getAffectedAgiles(removed))) {
      // Skips boards where another column bundle still offers this name, since the column is still
      // backed there.
      if (!(Sequence.fromIterable(AgileExt.getPossibleColumnsValues(agile)).contains(PrimitiveAssociationSemantics.get(removed, "name", String.class, null)))) {
        final Entity col = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(agile, "columnSettings"), "AgileColumn", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null))));
        EntityOperations.remove(col);
        // The name is dropped from the hidden-state list ignoring case.
        AgileExt.setHiddenSates(agile, Sequence.fromIterable(AgileExt.getHiddenStates(agile)).where(new IWhereFilter<String>() {
          public boolean accept(String it) {
            return !(it.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null)));
          }
        }));
      }
    }
  }

  @Override
  public void updatedSync(final Entity old, final Entity current) {
    // Only a name change affects columns, so other updates return early.
    if (!(EntityOperations.hasChanges((TransientEntity) old, "name"))) {
      return;
    }
    for (final Entity agile : Sequence.fromIterable(getAffectedAgiles(old))) {
      // Looks only at the board's other bundles, because the field's own bundle holds the renamed
      // element itself.
      Iterable<Entity> bundles = QueryOperations.exclude((Iterable<Entity>) AgileExt.getAllColumnBundles(agile), (Iterable) QueryOperations.singleton(AssociationSemantics.getToOne(old, "bundle")));
      boolean removeOld = true;
      boolean createNew = true;
      // Finding the new name in another bundle means a column for it is already backed (createNew
      // false); finding the old name means the old column is still needed (removeOld false).
      for (final Entity field : Sequence.fromIterable(bundles).translate(new ITranslator2<Entity, Entity>() {
        public Iterable<Entity> translate(Entity it) {
          return QueryOperations.query(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(it, "FieldBundle")).getElements(it), "Field", new Or(new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null)), new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null))));
        }
      })) {
        if (Objects.equals(PrimitiveAssociationSemantics.get(field, "name", String.class, null), PrimitiveAssociationSemantics.get(current, "name", String.class, null))) {
          createNew = false;
        } else if (Objects.equals(PrimitiveAssociationSemantics.get(field, "name", String.class, null), PrimitiveAssociationSemantics.get(old, "name", String.class, null))) {
          removeOld = false;
        }
        // Once both flags are false, the remaining fields cannot change the outcome.
        if (!(createNew) && !(removeOld)) {
          break;
        }
      }
      // Neither name appears elsewhere, so the existing column is renamed in place and keeps its
      // settings; e.g. renaming "Open" to "New" turns column "Open" into "New".
      if (removeOld && createNew) {
        final Entity column = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(agile, "columnSettings"), "AgileColumn", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null))));
        PrimitiveAssociationSemantics.set(column, "name", (Comparable) PrimitiveAssociationSemantics.get(current, "name", String.class, null), String.class);
        Set<String> hiddenStates = new HashSet(Sequence.fromIterable(AgileExt.getHiddenStates(agile)).toListSequence());
        // The new name replaces the old one in the hidden-state set only if the old name was in
        // it.
        if (hiddenStates.remove(PrimitiveAssociationSemantics.get(old, "name", String.class, null))) {
          hiddenStates.add((String) PrimitiveAssociationSemantics.get(current, "name", String.class, null));
        }
        AgileExt.setHiddenSates(agile, hiddenStates);
        // The rename covers both the removal and the creation, so the branches below are skipped.
        continue;
      }
      // Old name is unused elsewhere but the new name is already supplied, so the old column is
      // deleted.
      if (removeOld) {
        final Entity toRemove = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(agile, "columnSettings"), "AgileColumn", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null))));
        EntityOperations.remove(toRemove);
        AgileExt.setHiddenSates(agile, Sequence.fromIterable(AgileExt.getHiddenStates(agile)).where(new IWhereFilter<String>() {
          public boolean accept(String it) {
            return !(it.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(old, "name", String.class, null)));
          }
        }));
      }
      if (createNew) {
        // Looks up by name and agile, so an existing column with this name is reused rather than
        // duplicated.
        AgileColumnImpl.findOrCreate(current, agile, new String[]{"name", "agile"});
        AgileExt.setHiddenSates(agile, Sequence.fromIterable(AgileExt.getHiddenStates(agile)).concat(Sequence.fromIterable(Sequence.singleton((String) PrimitiveAssociationSemantics.get(current, "name", String.class, null)))));
      }
    }
  }

  @Override
  public void addedSync(final Entity added) {
    for (Entity agile : Sequence.fromIterable(getAffectedAgiles(added))) {
      // A column is built only when none with this name exists, so adding a field that another
      // bundle already supplies changes nothing.
      if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(agile, "columnSettings"), "AgileColumn", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(added, "name", String.class, null))))) {
        AgileColumnImpl.constructor(added, agile);
        AgileExt.setHiddenSates(agile, Sequence.fromIterable(AgileExt.getHiddenStates(agile)).concat(Sequence.fromIterable(Sequence.singleton((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)))));
      }
    }
  }

  /**
   * Every call scans every Agile entity; the cost grows with the number of boards.
   */
  private Iterable<Entity> getAffectedAgiles(final Entity field) {
    return Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(AgileExt.getAllColumnBundles(it), AssociationSemantics.getToOne(field, "bundle"));
      }
    });
  }

}
