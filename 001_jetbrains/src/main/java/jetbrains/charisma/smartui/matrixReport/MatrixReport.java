/*
 * JAXB root bean, written under the element name timeReport, that adds parameters built from the
 * report entity to the base bean. The no-argument constructor serves JAXB and leaves parameters
 * null.
 */
package jetbrains.charisma.smartui.matrixReport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "timeReport")
@XmlType(name = "MatrixReport")
public class MatrixReport extends ReportBean {

  @XmlElement(name = "parameters")
  private MatrixReportParameters parameters;

  public MatrixReport() {
  }

  public MatrixReport(final Entity report) {
    super(report);
    this.parameters = evalParameters(report);
  }

  @Override
  public MatrixReportParameters getParameters() {
    return parameters;
  }

  private MatrixReportParameters evalParameters(final Entity report) {
    return new MatrixReportParameters(report);
  }
}
