/*
 * JAXB bean for a cumulative flow report definition, written as a "timeReport" root element, that
 * adds a single parameters element to ReportBean. The entity constructor builds the parameters
 * from the report, and the no-argument constructor leaves them null for unmarshalling.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "timeReport")
@XmlType(name = "CumulativeFlowReport")
public class CumulativeFlowReport extends ReportBean {
  @XmlElement(name = "parameters")
  private CumulativeFlowReportParameters parameters;

  public CumulativeFlowReport() {
  }

  public CumulativeFlowReport(Entity report) {
    super(report);
    this.parameters = evalParameters(report);
  }

  public CumulativeFlowReportParameters getParameters() {
    return parameters;
  }

  private CumulativeFlowReportParameters evalParameters(Entity report) {
    return new CumulativeFlowReportParameters(report);
  }

}
