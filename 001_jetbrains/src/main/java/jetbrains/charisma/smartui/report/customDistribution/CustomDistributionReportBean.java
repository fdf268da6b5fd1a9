/*
 * Serializes a custom distribution report as a JAXB report element, whose parameters element is
 * built from the report entity at construction. The no-argument constructor is the one JAXB can
 * use, and it leaves parameters null.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "report")
@XmlType(name = "CustomDistributionReportBean")
public class CustomDistributionReportBean extends ReportBean {
  @XmlElement(name = "parameters")
  private CustomDistributionReportParameters parameters;

  public CustomDistributionReportBean() {
  }

  public CustomDistributionReportBean(Entity report) {
    super(report);
    // Parameters are computed once here, from the same entity that is passed to the base bean.
    this.parameters = (CustomDistributionReportParameters) evalParameters(report);
  }

  @Override
  public CustomDistributionReportParameters getParameters() {
    return parameters;
  }

  private CustomDistributionReportParameters evalParameters(Entity report) {
    return new CustomDistributionReportParameters(report);
  }


}
