/*
 * Gives each project reached through a TimeTrackingSettings' "project" link a direct
 * "timeTrackingSettings" link back to those settings, then records this refactoring as applied.
 * The work runs in batches through doUnit. The shared counter lets each batch skip the settings
 * handled before it.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringProjectTimeTrackingToUndirected extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    // Counts the settings handled so far; it lives outside the closure so each batch continues
    // where the previous one stopped.
    final Wrappers._int counter = new Wrappers._int(0);

    doUnit("Association added to %d settings...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer limit) {
        int processed = 0;
        for (Entity settings : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("TimeTrackingSettings"), counter.value), limit))) {
          // Reads the settings' project and points that project back at these settings.
          DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(settings, "project"), "timeTrackingSettings", settings);
          processed++;
        }
        // The counter grows only by what this batch saw, so the next skip lands on the first
        // unhandled settings.
        counter.value += processed;
        return processed;
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
