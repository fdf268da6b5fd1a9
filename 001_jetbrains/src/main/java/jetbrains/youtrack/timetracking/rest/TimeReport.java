/*
 * XML/JSON bean for a saved time report, adding to the common report bean a parameters element
 * built from the report's grouping.
 */
package jetbrains.youtrack.timetracking.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;

@XmlRootElement(name = "timeReport")
@XmlType(name = "TimeReport")
public class TimeReport extends ReportBean {
  @XmlElement(name = "parameters")
  private TimeReportParameters parameters;

  /**
   * Leaves parameters null; JAXB uses this no-arg constructor when unmarshalling.
   */
  public TimeReport() {
    super();
  }

  /**
   * Parameters are computed once here, from the report entity and the grouping its TimeReportImpl
   * returns.
   */
  public TimeReport(Entity report) {
    super(report);
    this.parameters = evalParameters(report);
  }

  public TimeReportParameters getParameters() {
    return parameters;
  }

  private TimeReportParameters evalParameters(Entity report) {
    return new TimeReportParameters(report, ((TimeReportImpl) DnqUtils.getPersistentClassInstance(report, "TimeReport")).getGrouping(report));
  }
}
