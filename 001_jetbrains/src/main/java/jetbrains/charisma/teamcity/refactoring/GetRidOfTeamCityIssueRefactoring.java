/*
 * Folds each TeamcityIssue into its Issue: for every Issue, the TeamcityChange entities of its
 * first TeamcityIssue are relinked to the Issue itself, changes of any later TeamcityIssue are
 * removed, and every TeamcityIssue is removed. The Issue scan runs in batches through the callback
 * given to doUnit, and the shared counter carries the offset from one batch to the next. Only
 * after the batched work does the code drop the TeamcityIssue entity type and record the
 * refactoring as applied.
 */
package jetbrains.charisma.teamcity.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class GetRidOfTeamCityIssueRefactoring extends Refactoring {
  @Override
  public void apply(final Entity metaData) {
    // A wrapper, because the anonymous callback cannot assign a captured local, and the offset
    // must survive between batch calls.
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Converted %d TeamcityIssues...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(Integer batchSize) {
        int processed = 0;
        // Issues are never deleted here, so skipping the count already handled is stable; with
        // batchSize 100, the third call skips 200 and takes Issues 201 to 300.
        for (Entity issue : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("Issue"), counter.value), batchSize))) {
          Iterable<Entity> teamcityIssues = QueryOperations.query(null, "TeamcityIssue", new LinkEqual("issue", issue));
          // Marks the first TeamcityIssue of this Issue as the one whose changes are kept.
          boolean first = true;
          for (Entity teamcityIssue : teamcityIssues) {
            Iterable<Entity> teamcityChanges = QueryOperations.query(null, "TeamcityChange", new LinkEqual("issue", teamcityIssue));
            for (Entity teamcityChange : teamcityChanges) {
              if (first) {
                DirectedAssociationSemantics.setToOne(teamcityChange, "issue", issue);
              } else {
                EntityOperations.remove(teamcityChange);
              }
            }
            // Cleared after the first TeamcityIssue even when it had no changes, so the changes of
            // the second and later ones are still removed.
            first = false;
            EntityOperations.remove(teamcityIssue);
          }
          processed++;
        }
        counter.value += processed;
        return processed;
      }
    });
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("TeamcityIssue");
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }
}
