/*
 * Serialises the work time settings entity as a "timesettings" element. It holds hours per day,
 * days per week, and the working days wrapped in a workWeek element with one workDay child per
 * day. Values are read once in the constructor. The working days come from WorkTimeSettingsImpl
 * and are written as WeekDays enum ordinals, so clients receive numbers, not day names.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.Int;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WeekDays;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

@XmlRootElement(name = "timesettings")
@XmlType(name = "WorkTimeSettings")
public class WorkTimeSettings {

  @XmlElement(name = "hoursADay")
  private Integer hoursADay;
  @XmlElement(name = "daysAWeek")
  private Integer daysAWeek;
  @XmlElementWrapper(name = "workWeek")
  @XmlElement(name = "workDay")
  private List<Int> workDay;

  public WorkTimeSettings() {
  }

  public WorkTimeSettings(final Entity settings) {
    hoursADay = evalHoursADay(settings);
    daysAWeek = evalDaysAWeek(settings);
    workDay = ListSequence.fromListWithValues(new ArrayList<Int>(), evalWorkDay(settings));
  }

  private Integer evalHoursADay(final Entity settings) {
    // Null when the property is not stored, so the element is left out rather than sent as zero;
    // daysAWeek follows the same rule.
    return (Integer) PrimitiveAssociationSemantics.get(settings, "hoursADay", Integer.class, null);
  }

  private Integer evalDaysAWeek(final Entity settings) {
    return (Integer) PrimitiveAssociationSemantics.get(settings, "daysAWeek", Integer.class, null);
  }

  private List<Int> evalWorkDay(final Entity settings) {
    // Each WeekDays value becomes an Int holding its ordinal, so the numbers depend on the
    // declared order of the enum constants. For example, the constant declared first maps to 0 and
    // the third maps to 2. Reordering WeekDays therefore changes what clients receive.
    return ListSequence.fromListWithValues(new ArrayList<Int>(), Sequence.fromIterable(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "WorkTimeSettings")).getWorkWeekDays(settings)).select(new ISelector<WeekDays, Int>() {
      public Int select(WeekDays day) {
        return new Int(day.ordinal());
      }
    }));
  }

  public Integer getHoursADay() {
    return hoursADay;
  }

  public Integer getDaysAWeek() {
    return daysAWeek;
  }

  public List<Int> getWorkDay() {
    return workDay;
  }

}
