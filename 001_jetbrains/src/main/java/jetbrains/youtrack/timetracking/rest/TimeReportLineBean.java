/*
 * Converts one report line into a reportLine XML element. It carries the user, issue id, summary
 * and group name as given, the duration and estimation formatted as period strings, a link to the
 * issue's time tracking tab, and one WorkTypeDuration per entry of the line's work-type map. The
 * ReportLine constructor fills all fields once, and the getters return them unchanged. The issue
 * link is built with Spring beans looked up through ServiceLocator, so that constructor needs the
 * application context to be available.
 */
package jetbrains.youtrack.timetracking.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab;
import jetbrains.youtrack.timetracking.report.dto.ReportLine;
import jetbrains.youtrack.timetracking.ui.Misc;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "reportLine")
@XmlType(name = "TimeReportLineBean")
public class TimeReportLineBean {

  @XmlAttribute(name = "userName")
  private String userName;
  @XmlAttribute(name = "issueId")
  private String issueId;
  @XmlAttribute(name = "issueUrl")
  private String issueUrl;
  @XmlAttribute(name = "issueSummary")
  private String issueSummary;
  @XmlAttribute(name = "duration")
  private String duration;
  @XmlAttribute(name = "estimation")
  private String estimation;
  @XmlAttribute(name = "groupName")
  private String groupName;
  @XmlElement(name = "typeDurations")
  private List<WorkTypeDuration> typeDurations;

  /**
   * Empty constructor that JAXB needs to create instances. All fields stay null.
   */
  public TimeReportLineBean() {
  }

  public TimeReportLineBean(ReportLine reportLine) {
    userName = evalUserName(reportLine);
    issueId = evalIssueId(reportLine);
    issueUrl = evalIssueUrl(reportLine);
    issueSummary = evalIssueSummary(reportLine);
    duration = evalDuration(reportLine);
    estimation = evalEstimation(reportLine);
    groupName = evalGroupName(reportLine);
    typeDurations = ListSequence.fromListWithValues(new ArrayList<WorkTypeDuration>(), evalTypeDurations(reportLine));
  }

  private String evalUserName(ReportLine reportLine) {
    return reportLine.getUserName();
  }

  private String evalIssueId(ReportLine reportLine) {
    return reportLine.getIssueId();
  }

  private String evalIssueUrl(ReportLine reportLine) {
    // Builds the issue page URI from the "Issue" template, passing issueId as a query parameter
    // converted by the typeConvertManager bean. It then appends "#tab=" and the id of the
    // timeTrackingIssueTab bean so the link opens that tab; with a tab id t, the string ends in
    // "#tab=t". Both beans are looked up on every call, so each line bean does two lookups.
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", reportLine.getIssueId(), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))}) + "#tab=" + ((TimeTrackingIssueTab) ServiceLocator.getBean("timeTrackingIssueTab")).getId();
  }

  private String evalIssueSummary(ReportLine reportLine) {
    return reportLine.getIssueSummary();
  }

  private String evalDuration(ReportLine reportLine) {
    // The int duration goes through intToTimePeriod and then getItemPeriodRepresentation with
    // true. This is the same formatting used for group totals and WorkTypeDuration.
    return Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportLine.getDuration()), true);
  }

  private String evalEstimation(ReportLine reportLine) {
    return Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportLine.getEstimation()), true);
  }

  private String evalGroupName(ReportLine reportLine) {
    return reportLine.getGroupName();
  }

  private List<WorkTypeDuration> evalTypeDurations(ReportLine reportLine) {
    // Each map entry, a work type name mapped to an int duration, becomes one WorkTypeDuration.
    // The list order follows the iteration order of the map returned by getTypeDurations.
    return ListSequence.fromListWithValues(new ArrayList<WorkTypeDuration>(), MapSequence.fromMap(reportLine.getTypeDurations()).select(new ISelector<IMapping<String, Integer>, WorkTypeDuration>() {
      public WorkTypeDuration select(IMapping<String, Integer> kv) {
        return new WorkTypeDuration(kv.key(), kv.value());
      }
    }));
  }

  public String getUserName() {
    return userName;
  }

  public String getIssueId() {
    return issueId;
  }

  public String getIssueUrl() {
    return issueUrl;
  }

  public String getIssueSummary() {
    return issueSummary;
  }

  public String getDuration() {
    return duration;
  }

  public String getEstimation() {
    return estimation;
  }

  public String getGroupName() {
    return groupName;
  }

  public List<WorkTypeDuration> getTypeDurations() {
    return typeDurations;
  }

}
