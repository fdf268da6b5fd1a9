/*
 * Holds one work type and the time spent on it as a "line" element with two attributes;
 * TimeReportLineBean builds one for each entry of a line's work-type map. The constructor keeps
 * the name as given. It formats the int duration through intToTimePeriod and
 * getItemPeriodRepresentation, the same way report durations are formatted.
 */
package jetbrains.youtrack.timetracking.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.ui.Misc;

@XmlRootElement(name = "line")
@XmlType(name = "WorkTypeDuration")
public class WorkTypeDuration {

  @XmlAttribute(name = "workType")
  private String workType;
  @XmlAttribute(name = "timeSpent")
  private String timeSpent;

  /**
   * Empty constructor that JAXB needs to create instances. Both fields stay null.
   */
  public WorkTypeDuration() {
  }

  public WorkTypeDuration(final String workType, final int duration) {
    this.workType = evalWorkType(workType, duration);
    this.timeSpent = evalTimeSpent(workType, duration);
  }

  private String evalWorkType(final String workType, final int duration) {
    return workType;
  }

  private String evalTimeSpent(final String workType, final int duration) {
    return Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(duration), true);
  }

  public String getWorkType() {
    return workType;
  }

  public String getTimeSpent() {
    return timeSpent;
  }

}
