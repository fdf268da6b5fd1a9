/*
 * Supplies ReportRenderingSettings with everything specific to the matrix report: the reports
 * list, lookup by name, conversion of the edit form's ReportBean into a stored report, and the
 * template builders for layout, body, print and edit. Export and the body template both read the
 * report's saved data through its persistent class "Report" as MatrixReportData. Lookup goes
 * through getReports, so find and unmarshal only see reports the current user may access.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportRenderingSettings;
import jetbrains.charisma.smartui.report.templates.EditReportTemplate;
import jetbrains.charisma.smartui.report.templates.ReportBodyTemplate;
import jetbrains.charisma.smartui.report.templates.ReportLayoutTemplate;
import jetbrains.charisma.smartui.report.templates.ReportPrintTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;

/**
 * The report workspace's issue distribution reports (type "matrix"): found by name among the
 * reports the user may read, made and changed from the workspace's report bean (the axes by their
 * fields' names, the sort orders by their constant names, the first one where the bean names none,
 * as the edit form's default; the sharing group), shown with the matrix report's templates and
 * exported as CSV.
 */
public class MatrixReportWorkspaceSettings extends ReportRenderingSettings {
  public MatrixReportWorkspaceSettings() {
    super("matrix", "Matrix", "matrixReportsExpanded");
  }

  public ResponseAction export(Entity report) {
    // The CSV export gets the saved data and the report's name; the name is read with null as the
    // fallback.
    return CSVExport.exportMatrixReport((MatrixReportData) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report), PrimitiveAssociationSemantics.get(report, "name", String.class, null));
  }

  public Iterable<Entity> getReports(Entity folder, boolean fastReports) {
    // Reports accessible to the current resident are intersected with all IssueReport entities, so
    // only IssueReport entities the resident may access are returned.
    return QueryOperations.intersect(ReportImpl.getAccessible(CurrentUserResidence.getResident()), QueryOperations.queryGetAll("IssueReport"));
  }

  /**
   * A new report (no name given) is the current user's; a named one is found first, and null
   * when there is none.
   */
  public Entity unmarshal(String name, ReportBean bean) {
    // With a null name a new IssueReport is constructed; otherwise the name is looked up through
    // find, which gives null when no accessible report has that name.
    Entity report = (name == null ? IssueReportImpl.constructor() : find(name));
    if (EntityOperations.equals(report, null)) {
      return null;
    }
    // Ownership is set only when the report is created, so saving an existing report leaves its
    // owner unchanged.
    if (name == null) {
      UndirectedAssociationSemantics.setManyToOne(CurrentUserResidence.getResident(), "reports", "owner", report);
    }
    // Name, query and invalidation interval are copied from the bean and overwrite the report's
    // values, so a renamed report is found by its new name from then on.
    PrimitiveAssociationSemantics.set(report, "name", bean.getName(), String.class);
    PrimitiveAssociationSemantics.set(report, "query", bean.getQuery(), String.class);
    PrimitiveAssociationSemantics.set(report, "invalidationInterval", bean.getInvalidationInterval(), Long.class);
    // Both axis strings are resolved against the filter fields accessible to the current user, and
    // each axis takes its field from that set.
    Iterable<BaseField> fields = BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident(), true);
    ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "xReportAxis"), "AbstractReportAxis")).setField(DistributionReportUtils.accessibleFieldFromString(fields, bean.getXAxis()), AssociationSemantics.getToOne(report, "xReportAxis"));
    ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "yReportAxis"), "AbstractReportAxis")).setField(DistributionReportUtils.accessibleFieldFromString(fields, bean.getYAxis()), AssociationSemantics.getToOne(report, "yReportAxis"));
    // The same rule runs for x here and for y below, each on its own bean value, so one order can
    // default while the other is named.
    DirectedAssociationSemantics.setToOne(report, "xSortOrder", QueryOperations.getFirst(bean.getXSortOrder() == null ? QueryOperations.queryGetAll("IssueReportSortOrder") : QueryOperations.query(null, "IssueReportSortOrder", new PropertyEqual("__ENUM_CONST_NAME__", bean.getXSortOrder()))));
    DirectedAssociationSemantics.setToOne(report, "ySortOrder", QueryOperations.getFirst(bean.getYSortOrder() == null ? QueryOperations.queryGetAll("IssueReportSortOrder") : QueryOperations.query(null, "IssueReportSortOrder", new PropertyEqual("__ENUM_CONST_NAME__", bean.getYSortOrder()))));
    // A null visibleTo clears the sharing group; otherwise the group is looked up again by the
    // name of the bean's group.
    DirectedAssociationSemantics.setToOne(report, "visibleTo", (bean.getVisibleTo() == null ? null : UserGroupImpl.findUserGroup(bean.getVisibleTo().getName())));
    return report;
  }

  public Entity find(String id) {
    // The name query runs inside getReports, so reports outside the accessible set are never
    // found, and when several match, the first one the query returns is used.
    return QueryOperations.getFirst(QueryOperations.query(getReports(null, false), "IssueReport", new PropertyEqual("name", id)));
  }

  public ReportLayoutTemplate getTemplate(Entity report, Entity parentFolder, String query1) {
    // query1 goes to the layout builder along with the report and its folder.
    return MatrixReportTemplate.build(MatrixReportTemplate.MatrixReportBuilder.create().report(report).folder(parentFolder).query(query1));
  }

  public ReportBodyTemplate getBodyTemplate(Entity report1, Map<String, String[]> params) {
    // The body is built from the saved data, so it shows what was last stored for the report.
    return MatrixReportBodyTemplate.build(MatrixReportBodyTemplate.MatrixReportBodyBuilder.create().data(((MatrixReportData) ((ReportImpl) DnqUtils.getPersistentClassInstance(report1, "Report")).getSavedData(report1))).report(report1));
  }

  public ReportPrintTemplate getPrintTemplate(Entity report1, Map<String, String[]> params) {
    return MatrixReportPrintTemplate.build(MatrixReportPrintTemplate.MatrixReportPrintBuilder.create().report(report1));
  }

  public EditReportTemplate getEditTemplate() {
    return EditMatrixReportTemplate.build(EditMatrixReportTemplate.EditMatrixReportBuilder.create());
  }
}
