/*
 * Derives the set of working week days from the numeric daysAWeek setting of the workTimeSettings
 * entity and stores it with setWorkWeekDays. A value of 7 selects every day that getAllWeekDays
 * returns. Any other value keeps only the days whose enum ordinal lies from 1 to daysAWeek. The
 * refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WeekDays;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

public class RefactoringSetDefaultWorkWeekDays extends Refactoring {
  public RefactoringSetDefaultWorkWeekDays() {
  }

  public void apply(Entity applicationMetaData) {
    // The property is unboxed straight to int, so daysAWeek must be set on the settings entity
    // before this runs.
    final int daysAWeek = (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("workTimeSettings"), "daysAWeek", Integer.class, null);
    // With 7 the full list is used, including the day with ordinal 0, which the filtered branch
    // always drops.
    if (daysAWeek == 7) {
      ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).setWorkWeekDays(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getAllWeekDays((Entity) ServiceLocator.getBean("workTimeSettings")), (Entity) ServiceLocator.getBean("workTimeSettings"));
    } else {
      ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).setWorkWeekDays(Sequence.fromIterable(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getAllWeekDays((Entity) ServiceLocator.getBean("workTimeSettings"))).where(new IWhereFilter<WeekDays>() {
        public boolean accept(WeekDays it) {
          // Worked example: with daysAWeek = 5, ordinals 1 to 5 pass and ordinal 0 plus any
          // ordinal above 5 are excluded. With 0, no day passes and the work week becomes empty.
          return it.ordinal() != 0 && it.ordinal() <= daysAWeek;
        }
      }), (Entity) ServiceLocator.getBean("workTimeSettings"));
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
