/*
 * Replaces built-in saved queries with per-project data, then deletes them, matching projects by
 * name throughout. Pinned watch rules become project pins, each query's custom order is copied to
 * its project, and user profiles filtered by a built-in folder are pointed at the project instead.
 * Removal runs last because the earlier steps read the built-in queries, and the refactoring is
 * recorded only after all four steps.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectPinImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringGetRidOfBuiltInQueries extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    migratePins();
    migrateCustomOrderBlobs();
    migrateProfiles();
    removeBuiltInQueries();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  private void migratePins() {
    final Iterable<Entity> sQs = Sequence.fromIterable(QueryOperations.query(null, "SavedQuery", new PropertyEqual("builtIn", Boolean.TRUE)));
    // Flattens the watch rules of all built-in queries into one sequence that each packet reads
    // from its skip offset.
    final Iterable<Entity> watchRules = Sequence.fromIterable(sQs).translate(new ITranslator2<Entity, Entity>() {
      @Override
      public Iterable<Entity> translate(final Entity it) {
        return AssociationSemantics.getToMany(it, "watchRules");
      }
    });
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Migrated %d pins...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(final Integer pack) {
        int processed = 0;
        // The set of rules does not shrink during this step, so skipping the count already handled
        // picks up where the last packet ended.
        for (final Entity watchRule : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(watchRules, counter.value), pack))) {
          Entity project;
          if (((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(RuleType.PINNED, watchRule)) {
            // The project is found by the name of the rule's watch folder, falling back to
            // IssueFolderImpl.getNullName() when the name is unset; a rule with no such project
            // creates no pin.
            if (!EntityOperations.equals(project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(watchRule, "watchFolder"), "name", String.class, IssueFolderImpl.getNullName())))), null)) {
              ProjectPinImpl.constructor(AssociationSemantics.getToOne(watchRule, "owner"), project, false);
            }
          }
          // Every rule is counted, pinned or not, so the offset matches the position in the
          // sequence.
          processed++;
        }
        counter.value += processed;
        return processed;
      }
    });
  }

  private void migrateProfiles() {
    final Iterable<Entity> userProfiles = QueryOperations.query(null, "UserProfile", new UnaryNot(new LinkEqual("filterFolder", null)));
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Converted %d user profiles...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(final Integer pack) {
        int processed = 0;
        for (final Entity profile : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(userProfiles, counter.value), pack))) {
          // Only profiles whose folder is built-in are rewritten; a missing builtIn value reads as
          // false.
          if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(profile, "filterFolder"), "builtIn", Boolean.class, Boolean.FALSE)) {
            final String name = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(profile, "filterFolder"), "name", String.class, IssueFolderImpl.getNullName());
            Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("name", name)));
            // The folder link now points at the project with the same name, or is cleared when no
            // such project exists.
            DirectedAssociationSemantics.setToOne(profile, "filterFolder", project);
            // Without such a project the profile leaves the query, so it takes no place in the
            // skip offset.
            if (EntityOperations.equals(project, null)) {
              counter.value--;
            }
          }
          processed++;
        }
        // Example: a packet of 10 in which one profile found no project adds 9 to the offset,
        // because that profile no longer matches the query.
        counter.value += processed;
        return processed;
      }
    });
  }

  private void migrateCustomOrderBlobs() {
    final Iterable<Entity> sQs = Sequence.fromIterable(QueryOperations.query(null, "SavedQuery", new PropertyEqual("builtIn", Boolean.TRUE)));
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Processed %d project queries...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(final Integer pack) {
        int processed = 0;
        // The set of built-in queries is unchanged until removeBuiltInQueries runs, so the skip
        // offset is stable here.
        for (Entity sQ : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(sQs, counter.value), pack))) {
          Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(sQ, "name", String.class, IssueFolderImpl.getNullName()))));
          if (!EntityOperations.equals(project, null)) {
            // Copies both the customOrder blob and numberOfOrdered from the saved query onto the
            // same-named project; a query with no such project copies nothing.
            PrimitiveAssociationSemantics.setBlob(project, "customOrder", PrimitiveAssociationSemantics.getBlob(sQ, "customOrder"));
            PrimitiveAssociationSemantics.set(project, "numberOfOrdered", (Comparable) PrimitiveAssociationSemantics.get(sQ, "numberOfOrdered", Integer.class, null), Integer.class);
          }
          processed++;
        }
        counter.value += processed;
        return processed;
      }
    });
  }

  private void removeBuiltInQueries() {
    while (true) {
      // Always reads from the start, since each removed batch drops out of the built-in query; for
      // example, 250 queries go in batches of 100, 100 and 50, and the fourth read is empty.
      final List<Entity> queries = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "SavedQuery", new PropertyEqual("builtIn", Boolean.TRUE)), 100)).toListSequence();
      // Flushes pending changes, including the previous batch's removals, before the list is
      // checked and the next batch removed.
      DnqUtils.getCurrentTransientSession().flush();
      if (QueryOperations.isEmpty(queries)) {
        break;
      }
      ListSequence.fromList(queries).visitAll(new IVisitor<Entity>() {
        @Override
        public void visit(Entity q) {
          EntityOperations.remove(q);
        }
      });
    }
  }
}
