/*
 * Wraps a flat distribution report entity as the JAXB root element "timeReport". On top of what
 * ReportBean holds, it adds a "parameters" child built from the same entity by
 * FlatDistributionParameters.
 */
package jetbrains.charisma.smartui.report.flatDistribution;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "timeReport")
@XmlType(name = "FlatDistributionReportBean")
public class FlatDistributionReportBean extends ReportBean {
  /**
   * JAXB needs a no-argument constructor to unmarshal. On this path parameters stays null until it
   * is filled from XML.
   */
  public FlatDistributionReportBean() {
    super();
  }

  public FlatDistributionReportBean(Entity __flatDistributionReportInstance) {
    super(__flatDistributionReportInstance);
    parameters = evalParameters(__flatDistributionReportInstance);
  }

  @XmlElement(name = "parameters")
  private FlatDistributionParameters parameters;

  public FlatDistributionParameters getParameters() {
    return parameters;
  }

  private FlatDistributionParameters evalParameters(Entity __flatDistributionReportInstance) {
    return new FlatDistributionParameters(__flatDistributionReportInstance);
  }
}
