/*
 * Removes leading and trailing whitespace from every Project name in packs. The closure passed to
 * doUnit receives a pack size, takes that many projects after those already handled, and returns
 * how many it processed. Because renaming removes no project, an offset counter kept across calls
 * marks progress. The refactoring is recorded as applied once doUnit returns.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringTrimProjectNames extends Refactoring {
  public RefactoringTrimProjectNames() {
  }

  public void apply(Entity applicationMetaData) {
    // The offset lives in a mutable wrapper so the anonymous closure can advance it between calls.
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Processed %d projects...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int processed = 0;
        // Skipping by counter.value works here because trimming names neither adds nor removes
        // projects from the query. For example, the third call with a pack size of 100 skips 200.
        for (Entity project : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("Project"), counter.value), pack)))) {
          // A missing name is read as IssueFolderImpl.getNullName(), and that value is what gets
          // trimmed and written back.
          String trimmed = trim((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
          PrimitiveAssociationSemantics.set(project, "name", trimmed, String.class);
          processed++;
        }
        // The return value is 0 once the skip passes the last project, which ends the packs.
        counter.value += processed;
        return processed;
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  /**
   * Passes null through rather than failing on it.
   */
  public static String trim(String str) {
    return str == null ? null : str.trim();
  }
}
