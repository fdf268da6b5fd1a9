/*
 * Serialisable result of running a time report: the totals and groups come from a ReportDto, and
 * the grouping name comes from the stored report entity. The full constructor fills every field
 * once through the eval methods, while the no-arg constructor leaves them unset for JAXB.
 */
package jetbrains.youtrack.timetracking.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.report.dto.ReportGroup;
import jetbrains.youtrack.timetracking.ui.Misc;

@XmlRootElement(name = "timeReportData")
@XmlType(name = "TimeReportDataBean")
public class TimeReportDataBean extends ReportDataBean {
  /**
   * perUser, groupBy, estimation and duration are written as XML attributes, and groups as child
   * elements.
   */
  @XmlAttribute(name = "perUser")
  private boolean perUser;
  @XmlAttribute(name = "groupBy")
  private String groupBy;
  @XmlAttribute(name = "estimation")
  private String estimation;
  @XmlAttribute(name = "duration")
  private String duration;
  @XmlElement(name = "groups")
  private List<TimeReportGroupBean> groups;

  public TimeReportDataBean() {
    super();
  }

  /**
   * The same perUser flag is stored here and passed into each group bean, so the header and the
   * groups agree on it.
   */
  public TimeReportDataBean(ReportDto reportDto, Entity report, boolean perUser) {
    super(report);
    this.perUser = evalPerUser(reportDto, report, perUser);
    this.groupBy = evalGroupBy(reportDto, report, perUser);
    this.estimation = evalEstimation(reportDto, report, perUser);
    this.duration = evalDuration(reportDto, report, perUser);
    this.groups = ListSequence.fromListWithValues(new ArrayList<TimeReportGroupBean>(), evalGroups(reportDto, report, perUser));
  }

  public boolean getPerUser() {
    return perUser;
  }

  public String getGroupBy() {
    return groupBy;
  }

  public String getEstimation() {
    return estimation;
  }

  public String getDuration() {
    return duration;
  }

  public List<TimeReportGroupBean> getGroups() {
    return groups;
  }

  private boolean evalPerUser(ReportDto reportDto, Entity report, boolean perUser) {
    return perUser;
  }

  /**
   * The grouping display name is read from the report entity cast to TimeReport, not from the DTO.
   */
  private String evalGroupBy(ReportDto reportDto, Entity report, boolean perUser) {
    return ((TimeReportImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(report, "TimeReport"), "TimeReport")).getGrouping(DnqUtils.cast(report, "TimeReport")).getDisplayName();
  }

  /**
   * The integer total is turned into a time period and formatted by
   * Misc.getItemPeriodRepresentation with its flag set to true; evalDuration formats the total
   * duration the same way.
   */
  private String evalEstimation(ReportDto reportDto, Entity report, boolean perUser) {
    return Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportDto.getTotalEstimation()), true);
  }

  private String evalDuration(ReportDto reportDto, Entity report, boolean perUser) {
    return Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportDto.getTotalDuration()), true);
  }

  /**
   * Makes one TimeReportGroupBean per ReportGroup, in the order the DTO returns them; a DTO
   * without groups gives an empty list.
   */
  private List<TimeReportGroupBean> evalGroups(ReportDto reportDto, final Entity report, final boolean perUser) {
    return ListSequence.fromListWithValues(new ArrayList<TimeReportGroupBean>(), Sequence.fromIterable(((Iterable<ReportGroup>) (reportDto.getGroups()))).select(new ISelector<ReportGroup, TimeReportGroupBean>() {
      public TimeReportGroupBean select(ReportGroup it) {
        return new TimeReportGroupBean(it, perUser);
      }
    }));
  }
}
