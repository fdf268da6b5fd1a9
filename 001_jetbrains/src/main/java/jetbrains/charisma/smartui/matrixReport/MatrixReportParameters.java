/*
 * Reads the stored settings of a matrix report entity into an XML-bound parameters object. The two
 * axes become FilterFields resolved through the axis entities' persistent classes. The sort orders
 * and groupings become enum constant names, and the integer presentation id becomes an enum name.
 * The constructor runs the base ReportParameters setup first and then evaluates each field from
 * the same report. MatrixReportRenderingSettings.doPopulate reverses this mapping when a report is
 * written back.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.FilterField;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "parameters")
@XmlType(name = "MatrixReportParameters")
public class MatrixReportParameters extends ReportParameters {
  @XmlElement(name = "xaxis")
  private FilterField xaxis;
  @XmlElement(name = "yaxis")
  private FilterField yaxis;
  @XmlElement(name = "xsortOrder")
  private String xsortOrder;
  @XmlElement(name = "ysortOrder")
  private String ysortOrder;
  @XmlElement(name = "xgrouping")
  private String xgrouping;
  @XmlElement(name = "ygrouping")
  private String ygrouping;
  @XmlElement(name = "presentation")
  private String presentation;

  public MatrixReportParameters() {
  }

  /**
   * The report is only read here; none of the eval methods change it.
   */
  public MatrixReportParameters(final Entity report) {
    super(report);
    xaxis = evalXaxis(report);
    yaxis = evalYaxis(report);
    xsortOrder = evalXsortOrder(report);
    ysortOrder = evalYsortOrder(report);
    xgrouping = evalXgrouping(report);
    ygrouping = evalYgrouping(report);
    presentation = evalPresentation(report);
  }

  public FilterField getXaxis() {
    return xaxis;
  }

  public FilterField getYaxis() {
    return yaxis;
  }

  public String getXsortOrder() {
    return xsortOrder;
  }

  public String getYsortOrder() {
    return ysortOrder;
  }

  public String getXgrouping() {
    return xgrouping;
  }

  public String getYgrouping() {
    return ygrouping;
  }

  public String getPresentation() {
    return presentation;
  }

  private FilterField evalXaxis(final Entity report) {
    // Loads the report's xReportAxis entity and looks up its AbstractReportAxisImpl persistent
    // class. It then asks that class for the field of the same entity and wraps it in a
    // FilterField whose second argument is null.
    return new FilterField(((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "xReportAxis"), "AbstractReportAxis")).getField(AssociationSemantics.getToOne(report, "xReportAxis")), null);
  }

  private FilterField evalYaxis(final Entity report) {
    // Same resolution as evalXaxis, applied to the yReportAxis link.
    return new FilterField(((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "yReportAxis"), "AbstractReportAxis")).getField(AssociationSemantics.getToOne(report, "yReportAxis")), null);
  }

  private String evalXsortOrder(final Entity report) {
    // Reads the "__ENUM_CONST_NAME__" property of the linked xSortOrder entity, which is the form
    // that sortOrderFromString searches by.
    return ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(report, "xSortOrder"), "__ENUM_CONST_NAME__", String.class, null));
  }

  private String evalYsortOrder(final Entity report) {
    return ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(report, "ySortOrder"), "__ENUM_CONST_NAME__", String.class, null));
  }

  /**
   * Grouping is optional. When the report has no xGrouping link, the result is the empty string
   * rather than null, and dateGroupingFromString turns that empty string back into no link.
   */
  private String evalXgrouping(final Entity report) {
    Entity g = AssociationSemantics.getToOne(report, "xGrouping");
    if (EntityOperations.equals(g, null)) {
      return "";
    }
    return ((String) PrimitiveAssociationSemantics.get(g, "__ENUM_CONST_NAME__", String.class, null));
  }

  private String evalYgrouping(final Entity report) {
    // Same handling as evalXgrouping, applied to the yGrouping link.
    Entity g = AssociationSemantics.getToOne(report, "yGrouping");
    if (EntityOperations.equals(g, null)) {
      return "";
    }
    return ((String) PrimitiveAssociationSemantics.get(g, "__ENUM_CONST_NAME__", String.class, null));
  }

  private String evalPresentation(final Entity report) {
    // The presentation is stored as an Integer id. IssueReportPresentation.byId maps it to a
    // constant, and name() gives the text that doPopulate later reads back with valueOf.
    return IssueReportPresentation.byId((Integer) PrimitiveAssociationSemantics.get(report, "presentation", Integer.class, null)).name();
  }
}
