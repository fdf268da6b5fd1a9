/*
 * Holds the computed series of a burndown chart and turns them into a short localized status line.
 * The series are remaining-effort samples, the ideal line and spent time, each keyed by timestamp,
 * plus the sprint end and axis labels. getRemainingEffortPresentation scans samples in iteration
 * order for the last non-negative entry before the first negative one. It compares that entry's
 * timestamp with sprintFinish, then reports either days overdue or days left plus the remaining
 * effort. The effort is formatted by the kind of estimation field, and all texts come from the
 * "localizer" bean fetched through ServiceLocator.
 */
package jetbrains.charisma.smartui.burndownReport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;
import java.util.Map;

import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;

public class BurndownReportResult implements Serializable {

  private final Map<Long, Float> samples;
  private final Map<Long, Float> idealBurndown;
  private final Map<Long, Float> spentTime;
  private Long sprintFinish;

  private final String xLabel;
  private final String yLabel;

  /**
   * The maps are stored as given, so the getters return the same instances the caller passed in.
   */
  public BurndownReportResult(final Map<Long, Float> samples, final Map<Long, Float> idealBurnDown, final Map<Long, Float> spentTime, Long sprintFinish, String xLabel, String yLabel) {
    this.samples = samples;
    this.idealBurndown = idealBurnDown;
    this.spentTime = spentTime;
    this.sprintFinish = sprintFinish;
    this.xLabel = xLabel;
    this.yLabel = yLabel;
  }

  public Map<Long, Float> getSamples() {
    return samples;
  }

  public Map<Long, Float> getIdealBurndown() {
    return idealBurndown;
  }

  public Map<Long, Float> getSpentTime() {
    return spentTime;
  }

  public String getXLabel() {
    return xLabel;
  }

  public String getYLabel() {
    return yLabel;
  }

  public Long getSprintFinish() {
    return sprintFinish;
  }

  public String getRemainingEffortPresentation(final Entity estimationField) {
    // Starts from the first entry so lastDay is set even when the very first sample is negative.
    IMapping<Long, Float> lastDay = (IMapping) MapSequence.fromMap(samples).first();
    // the last sample with a non-negative value is the latest known day
    for (IMapping<Long, Float> value : MapSequence.fromMap(samples)) {
      if (value.value() >= 0) {
        lastDay = value;
      } else {
        // Stops at the first negative value, so a non-negative sample after it never becomes
        // lastDay; the map's iteration order decides which sample counts as last.
        break;
      }
    }
    // Overdue only when the latest known day is strictly after sprintFinish; a sample exactly at
    // the finish still counts as on time.
    boolean overDue = DateTimeOperations.compare(lastDay.key(), CompareType.GT, sprintFinish, DateTimeFieldType.millisOfSecond());
    // One day in the units of the timestamps, used as the divisor for both day counts below.
    long day = DateTimeOperations.convert(Period.days(1));
    // sprintFinish is unboxed here, so it must be non-null.
    long finish = sprintFinish;
    if (overDue) {
      long _now = System.currentTimeMillis();
      // Overdue days are measured from the current clock, not from lastDay, and long division
      // truncates them: 2.5 day-lengths past the finish gives 2.
      long remainingDays = (_now - finish) / day;
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BurndownReportResult.{0}_days_overdue", remainingDays);
    } else {
      // The division is on longs before Math.round, so the count is already truncated: 3.9
      // day-lengths left gives 3.
      long remainingDays = Math.round((finish - lastDay.key()) / day);
      float remainingEffort = lastDay.value();
      // Effort can only be negative here when lastDay stayed at a negative first sample; it is
      // shown as zero.
      if (remainingEffort < 0) {
        remainingEffort = 0;
      }
      String dash = " \u2014 ";
      String daysLeft = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BurndownReportResult.{0}_daysleft", remainingDays);
      // Without an estimation field, effort is a count of issues, rounded to a whole number.
      if (EntityOperations.equals(estimationField, null)) {
        return daysLeft + dash + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BurndownReportResult.{0}_Issues", Math.round(remainingEffort));
      } else if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(estimationField, "AbstractCustomFieldPrototype")).getType(estimationField) instanceof PeriodFieldType) {
        if (remainingEffort > 0) {
          return daysLeft + dash + ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).createStringFromValue(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getPeriod(Math.round(remainingEffort), (Entity) ServiceLocator.getBean("workTimeSettings")));
        } else {
          return daysLeft;
        }
      } else if (remainingEffort < 0.00001) {
        return daysLeft;
      } else {
        // An integer field shows rounded story points; any other field shows one decimal, e.g.
        // 2.46 becomes "2.5" before the story-points label.
        if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(estimationField, "AbstractCustomFieldPrototype")).getType(estimationField) instanceof IntegerFieldType) {
          return daysLeft + dash + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BurndownReportResult.{0}_story_points", Math.round(remainingEffort));
        } else {
          return daysLeft + dash + String.format("%.1f", remainingEffort) + " " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BurndownReportResult.story_points");
        }
      }
    }
  }
}
