/*
 * Extends the report bean with the report's parameters, its current data and its previous data,
 * written by JAXB under a "report" root. The data constructor lets the superclass read the entity,
 * then stores the three given objects unchanged, since each eval method only returns its matching
 * argument. The no-argument constructor serves unmarshalling and leaves all three null.
 */
package jetbrains.charisma.smartui.report;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "report")
@XmlType(name = "ReportWithDataBean")
public class ReportWithDataBean extends ReportBean {
  @XmlElement(name = "parameters")
  private ReportParameters parameters;
  @XmlElement(name = "reportData")
  private ReportDataBean reportData;
  @XmlElement(name = "oldData")
  private ReportDataBean oldData;

  public ReportWithDataBean() {
    super();
  }
  public ReportWithDataBean(Entity report, ReportParameters parameters, ReportDataBean dataBean, ReportDataBean oldDataBean) {
    super(report);
    this.parameters = evalParameters(report, parameters, dataBean, oldDataBean);
    this.reportData = evalReportData(report, parameters, dataBean, oldDataBean);
    this.oldData = evalOldData(report, parameters, dataBean, oldDataBean);
  }

  /**
   * Returns the parameters given to the constructor, not anything read from the entity.
   */
  @Override
  public ReportParameters getParameters() {
    return parameters;
  }

  public ReportDataBean getReportData() {
    return reportData;
  }

  public ReportDataBean getOldData() {
    return oldData;
  }

  private ReportParameters evalParameters(Entity report, ReportParameters parameters, ReportDataBean dataBean, ReportDataBean oldDataBean) {
    return parameters;
  }
  private ReportDataBean evalReportData(Entity report, ReportParameters parameters, ReportDataBean dataBean, ReportDataBean oldDataBean) {
    return dataBean;
  }
  private ReportDataBean evalOldData(Entity report, ReportParameters parameters, ReportDataBean dataBean, ReportDataBean oldDataBean) {
    return oldDataBean;
  }
}
