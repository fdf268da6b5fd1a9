/*
 * JAXB bean describing a time-period chart axis. It adds the configured working hours per day and
 * working days per week, both read from the workTimeSettings entity each time a bean is
 * constructed. Its name comes from the periodFieldType service's getName().
 */
package jetbrains.youtrack.agile.chart;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

@XmlRootElement(name = "axisType")
@XmlType(name = "AxisPeriodTypeBean")
public class AxisPeriodTypeBean extends AxisTypeBean {

  @XmlElement(name = "hoursADay")
  private int hoursADay = evalHoursADay();

  @XmlElement(name = "daysAWeek")
  private int daysAWeek = evalDaysAWeek();

  public AxisPeriodTypeBean() {
    super(((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getName());
  }
  
  public int getHoursADay() {
    return hoursADay;
  }

  public int getDaysAWeek() {
    return daysAWeek;
  }

  private int evalHoursADay() {
    return (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("workTimeSettings"), "hoursADay", Integer.class, null);
  }

  private int evalDaysAWeek() {
    return (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("workTimeSettings"), "daysAWeek", Integer.class, null);
  }
}
