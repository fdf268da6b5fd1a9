/*
 * Runs the swimlane-settings update over every UserSwimlaneSettings entity in batches. doUnit is
 * given a progress message and the total entity count, and it calls the function below, which
 * opens a new transaction for each batch. That transaction takes the next five entities, starting
 * at a shared offset, and calls updateHiddenSwimlanes with two empty id lists on each one. When
 * this is done, the refactoring is recorded as applied.
 */
package jetbrains.youtrack.agile.refactoring;

import java.util.Collections;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.UserSwimlaneSettingsImpl;

public class RefactoringFixSwimlanesollapsedState extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    // The offset lives outside the function, so each call resumes where the previous batch
    // stopped.
    final Wrappers._int from = new Wrappers._int(0);
    doUnit("%d profiles processed Speed %1.1f profile/sec. Estimated finish at %s", QueryOperations.getSize(QueryOperations.queryGetAll("UserSwimlaneSettings")), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        final Wrappers._int processed = new Wrappers._int(0);
        _Txn.runNew(new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Skips the entities already handled and takes at most five. A call past the end
            // handles nothing and returns 0.
            Iterable<Entity> swimlaneSettingses = QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("UserSwimlaneSettings"), from.value), 5);
            for (Entity userSwimlaneSettings : Sequence.fromIterable(swimlaneSettingses)) {
              from.value++;
              processed.value++;
              ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(userSwimlaneSettings, "UserSwimlaneSettings")).updateHiddenSwimlanes(Sequence.<Long>fromIterable(Collections.<Long>emptyList()), Sequence.<Long>fromIterable(Collections.<Long>emptyList()), userSwimlaneSettings);
            }
          }
        });
        // Returns how many entities this call handled, which doUnit receives as its result.
        return processed.value;
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
