/*
 * Serializes report data as a JAXB data element holding bars, a list of Count lists, typically one
 * inner list per group. The entity constructor fills a new ArrayList with the given bars through
 * ListSequence.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "data")
@XmlType(name = "CustomDistributionReportDataBean")
public class CustomDistributionReportDataBean extends ReportDataBean {
  @XmlElement(name = "bars")
  private List<List<Count>> bars;

  public CustomDistributionReportDataBean() {
  }

  public CustomDistributionReportDataBean(Entity report, List<List<Count>> bars) {
    super(report);
    this.bars = ListSequence.fromListWithValues(new ArrayList<List<Count>>(), (List<List<Count>>) evalBars(report, bars));
  }

  public List<List<Count>> getBars() {
    return bars;
  }

  /**
   * Returns the argument unchanged, so bars keeps the caller's inner lists in the caller's order.
   */
  private List<List<Count>> evalBars(Entity report, List<List<Count>> bars) {
    return bars;
  }


}
