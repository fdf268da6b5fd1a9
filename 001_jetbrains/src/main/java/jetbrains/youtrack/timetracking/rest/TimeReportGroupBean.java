/*
 * Turns one report group into a JAXB-serialisable denormalizedItem element holding the group's
 * name, its total duration and estimation as display strings, and a list of line beans. The
 * constructor computes every field once from the ReportGroup, and the getters only return the
 * stored values, so the bean is a snapshot taken at construction time. The perUser flag is passed
 * to the group's getLines, so the same group can yield different lines depending on it. Each line
 * is converted by TimeReportLineBean.
 */
package jetbrains.youtrack.timetracking.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.report.dto.ReportGroup;
import jetbrains.youtrack.timetracking.report.dto.ReportLine;
import jetbrains.youtrack.timetracking.ui.Misc;

@XmlRootElement(name = "denormalizedItem")
@XmlType(name = "TimeReportGroupBean")
public class TimeReportGroupBean {

  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "duration")
  private String duration;
  @XmlAttribute(name = "estimation")
  private String estimation;
  @XmlElement(name = "lines")
  private List<TimeReportLineBean> lines;

  /**
   * Empty constructor that JAXB needs to create instances. All fields stay null until JAXB fills
   * them.
   */
  public TimeReportGroupBean() {
  }

  public TimeReportGroupBean(final ReportGroup reportGroup, final boolean perUser) {
    name = evalName(reportGroup, perUser);
    duration = evalDuration(reportGroup, perUser);
    estimation = evalEstimation(reportGroup, perUser);
    lines = ListSequence.fromListWithValues(new ArrayList<TimeReportLineBean>(), evalLines(reportGroup, perUser));
  }

  private String evalName(final ReportGroup reportGroup, boolean perUser) {
    return reportGroup.getName();
  }

  private String evalDuration(final ReportGroup reportGroup, boolean perUser) {
    // The group duration is an int. intToTimePeriod turns it into a period, and
    // getItemPeriodRepresentation formats it with the flag true. Estimation, line totals and
    // per-type durations take the same path, so group and line figures read alike.
    return Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportGroup.getDuration()), true);
  }

  private String evalEstimation(final ReportGroup reportGroup, boolean perUser) {
    return Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportGroup.getEstimation()), true);
  }

  private List<TimeReportLineBean> evalLines(final ReportGroup reportGroup, boolean perUser) {
    // Each ReportLine returned by the group becomes one TimeReportLineBean, in the order getLines
    // yields them. The result is collected into a new ArrayList.
    return ListSequence.fromListWithValues(new ArrayList<TimeReportLineBean>(), Sequence.fromIterable(reportGroup.getLines(perUser)).select(new ISelector<ReportLine, TimeReportLineBean>() {
      public TimeReportLineBean select(ReportLine line) {
        return new TimeReportLineBean(line);
      }
    }));
  }

  public String getName() {
    return name;
  }

  public String getDuration() {
    return duration;
  }

  public String getEstimation() {
    return estimation;
  }

  public List<TimeReportLineBean> getLines() {
    return lines;
  }

}
