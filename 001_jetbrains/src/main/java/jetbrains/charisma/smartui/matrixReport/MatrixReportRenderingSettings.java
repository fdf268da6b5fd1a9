/*
 * Registers the matrix report type under the key "issueDistribution" and moves its settings
 * between the MatrixReport XML object and an IssueReport entity. createFrom builds a new
 * IssueReport, runs the base doCreate and then doPopulate. updateFrom runs doUpdate, casts the
 * entity to IssueReport and then runs doPopulate. doPopulate writes axes, sort orders, groupings
 * and presentation, each found by name among persisted enum entities or the current user's
 * accessible filter fields. export writes the report's saved data as CSV.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MatrixReportRenderingSettings extends YoutrackReportRenderingSettings {
  public MatrixReportRenderingSettings() {
    super("issueDistribution", "MatrixReport.Display_Name");
  }

  public Class getMarshaller() {
    return MatrixReport.class;
  }

  public boolean isSlow(final Entity report) {
    // Matrix reports are never marked as slow, whatever the report entity.
    return false;
  }

  public Entity createFrom(final Object obj) {
    // The caller must pass a MatrixReport, because any other type fails with a ClassCastException
    // here.
    MatrixReport jaxb = (MatrixReport) obj;
    Entity result = construct();
    // The base creation step must run before doPopulate, which then writes the matrix-specific
    // links onto the new entity.
    doCreate(result, jaxb);
    doPopulate(result, jaxb);
    return result;
  }

  protected Entity construct() {
    return IssueReportImpl.constructor();
  }

  public void updateFrom(final Entity report, final Object obj) {
    MatrixReport jaxb = (MatrixReport) obj;
    doUpdate(report, jaxb);
    // doPopulate works with IssueReport links, so the generic report entity is cast to that type
    // before it is populated.
    Entity r = DnqUtils.<Entity>cast(report, "IssueReport");
    doPopulate(r, jaxb);
  }

  private void doPopulate(final Entity r, final MatrixReport jaxb) {
    // Axis names are resolved only against the filter fields that the current user can access, so
    // which fields are found depends on that user.
    final Iterable<BaseField> accessibleFilterFields = BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident(), true);
    ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(r, "xReportAxis"), "AbstractReportAxis")).setField(DistributionReportUtils.accessibleFieldFromString(accessibleFilterFields, jaxb.getParameters().getXaxis().getPresentation()), AssociationSemantics.getToOne(r, "xReportAxis"));
    ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(r, "yReportAxis"), "AbstractReportAxis")).setField(DistributionReportUtils.accessibleFieldFromString(accessibleFilterFields, jaxb.getParameters().getYaxis().getPresentation()), AssociationSemantics.getToOne(r, "yReportAxis"));
    DirectedAssociationSemantics.<Entity>setToOne(r, "xSortOrder", sortOrderFromString(jaxb.getParameters().getXsortOrder()));
    DirectedAssociationSemantics.<Entity>setToOne(r, "ySortOrder", sortOrderFromString(jaxb.getParameters().getYsortOrder()));
    DirectedAssociationSemantics.<Entity>setToOne(r, "xGrouping", dateGroupingFromString(jaxb.getParameters().getXgrouping()));
    DirectedAssociationSemantics.<Entity>setToOne(r, "yGrouping", dateGroupingFromString(jaxb.getParameters().getYgrouping()));
    // Enum valueOf turns the presentation name back into its constant, and the constant's id is
    // stored as an Integer. This reverses evalPresentation in MatrixReportParameters.
    PrimitiveAssociationSemantics.set(r, "presentation", IssueReportPresentation.valueOf(jaxb.getParameters().getPresentation()).id, Integer.class);
  }

  private Entity sortOrderFromString(final String val) {
    // Finds the first IssueReportSortOrder entity whose enum constant name equals val.
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueReportSortOrder", new PropertyEqual("__ENUM_CONST_NAME__", val)));
  }

  private Entity dateGroupingFromString(final String val) {
    // A null or empty grouping name gives null, which clears the grouping link. This matches the
    // empty string that MatrixReportParameters produces when no grouping is set.
    if (val == null || val.length() == 0) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "DateGroupingOption", new PropertyEqual("__ENUM_CONST_NAME__", val)));
  }

  public void export(final Entity report, final PrintWriter writer) throws IOException {
    // The report's saved data comes from its Report persistent class and is cast to
    // MatrixReportData before CSVExport writes it. Export therefore uses the last saved results
    // and does not recompute them.
    CSVExport.exportMatrixReport(writer, (MatrixReportData) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report));
  }
}
