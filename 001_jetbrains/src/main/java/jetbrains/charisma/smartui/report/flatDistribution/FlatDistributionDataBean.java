/*
 * Turns computed FlatDistributionData into the JAXB "reportData" element. Each Column becomes a
 * MatrixReportColumnBean paired with the report's linked projects, and the beans are kept in
 * column order in the "xcolumns" list. The no-argument constructor leaves xcolumns null for
 * unmarshalling.
 */
package jetbrains.charisma.smartui.report.flatDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.charisma.smartui.matrixReport.MatrixReportColumnBean;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "reportData")
@XmlType(name = "FlatDistributionDataBean")
public class FlatDistributionDataBean extends ReportDataBean {
  public FlatDistributionDataBean() {
    super();
  }

  public FlatDistributionDataBean(FlatDistributionData __FlatDistributionReportData__, Entity __flatDistributionReportInstance) {
    super(__flatDistributionReportInstance);
    // The base class receives the report entity first, and then the column beans are built from
    // the computed data.
    xcolumns = ListSequence.fromListWithValues(new ArrayList<MatrixReportColumnBean>(), evalXcolumns(__FlatDistributionReportData__, __flatDistributionReportInstance));
  }

  @XmlElement(name = "xcolumns")
  private List<MatrixReportColumnBean> xcolumns;

  public List<MatrixReportColumnBean> getXcolumns() {
    return xcolumns;
  }

  private List<MatrixReportColumnBean> evalXcolumns(FlatDistributionData __FlatDistributionReportData__, final Entity __flatDistributionReportInstance) {
    // Each column is paired with the report's "projects" link, which is read anew for every
    // column. For three columns the list holds three beans in the same order as the data, which
    // getData in FlatDistributionReportImpl has already sorted.
    return ListSequence.fromListWithValues(new ArrayList<MatrixReportColumnBean>(), Sequence.fromIterable(__FlatDistributionReportData__.getXColumns()).select(new ISelector<Column, MatrixReportColumnBean>() {
      public MatrixReportColumnBean select(Column it) {
        return new MatrixReportColumnBean(it, AssociationSemantics.getToMany(__flatDistributionReportInstance, "projects"));
      }
    }));
  }
}
