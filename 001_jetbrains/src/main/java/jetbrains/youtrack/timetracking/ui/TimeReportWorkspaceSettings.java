/*
 * Plugs time reports into the report workspace. getReports limits the reports to TimeReport
 * entities the current user may access, find looks one up by name among them, and unmarshal writes
 * a report bean's fields into a new or found report. The remaining methods build the layout, body,
 * print and edit templates for time report views, and export turns a report's saved data into a
 * CSV download.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.report.FixedTimeRangeImpl;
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
import jetbrains.youtrack.timetracking.persistence.AbstractTimeReportImpl;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;

import webr.framework.runtime.response.ResponseAction;

/**
 * The report workspace's time reports (type "time"): found by name among the reports the user may
 * read, made and changed from the workspace's report bean (period, grouping id, sharing group),
 * shown with the time report's templates and exported as CSV.
 */
public class TimeReportWorkspaceSettings extends ReportRenderingSettings {
  public TimeReportWorkspaceSettings() {
    super("time", "Time", "timeReportsExpanded");
  }

  public ResponseAction export(Entity report) {
    // The saved data is cast to an Object array for the CSV exporter and is sent together with the
    // report's name.
    return CSVExport.exportTimeReport((Object[]) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report), PrimitiveAssociationSemantics.get(report, "name", String.class, null));
  }

  public Iterable<Entity> getReports(Entity folder, boolean fastReports) {
    // The folder and fastReports arguments are ignored: the result is always the reports the
    // current resident can access, intersected with all TimeReport entities.
    return QueryOperations.intersect(ReportImpl.getAccessible(CurrentUserResidence.getResident()), QueryOperations.queryGetAll("TimeReport"));
  }

  /**
   * A new report (no name given) is the current user's; a named one is found first, and null
   * when there is none.
   */
  public Entity unmarshal(String name, ReportBean bean) {
    // With no name, a fresh TimeReport is constructed; otherwise find looks it up by name, so an
    // unknown name yields null and nothing is written.
    Entity report = (name == null ? TimeReportImpl.constructor() : find(name));
    if (EntityOperations.equals(report, null)) {
      return null;
    }
    if (name == null) {
      // Only a newly constructed report gets an owner; a found report keeps the owner it had.
      UndirectedAssociationSemantics.setManyToOne(CurrentUserResidence.getResident(), "reports", "owner", report);
    }
    // The bean's name is written even to an existing report, so a changed name renames it and
    // later lookups must use the new name.
    PrimitiveAssociationSemantics.set(report, "name", bean.getName(), String.class);
    PrimitiveAssociationSemantics.set(report, "query", bean.getQuery(), String.class);
    PrimitiveAssociationSemantics.set(report, "invalidationInterval", bean.getInvalidationInterval(), Long.class);
    // A new FixedTimeRange entity is built from the bean's from and to on every call and replaces
    // the previous range link.
    DirectedAssociationSemantics.setToOne(report, "range", FixedTimeRangeImpl.constructor(bean.getFrom(), bean.getTo()));
    ((TimeReportImpl) DnqUtils.getPersistentClassInstance(report, "TimeReport")).setGroupById(bean.getGroupBy(), report);
    // A bean without visibleTo clears the sharing link; otherwise the group is looked up again by
    // the name of the bean's group rather than linked directly.
    DirectedAssociationSemantics.setToOne(report, "visibleTo", (bean.getVisibleTo() == null ? null : UserGroupImpl.findUserGroup(bean.getVisibleTo().getName())));
    return report;
  }

  public Entity find(String id) {
    // Searches only within getReports, so only time reports the current user can access can match;
    // with duplicate names the first match is returned.
    return QueryOperations.getFirst(QueryOperations.query(getReports(null, false), "TimeReport", new PropertyEqual("name", id)));
  }

  public ReportLayoutTemplate getTemplate(Entity report, Entity parentFolder, String query1) {
    // The layout is always built with perUser false; the per-user choice comes from the request
    // parameter in the body and print templates.
    return TimeReportTemplate.build(TimeReportTemplate.TimeReportBuilder.create().report(report).perUser(false).folder(parentFolder).query(query1));
  }

  public ReportBodyTemplate getBodyTemplate(Entity report1, Map<String, String[]> params) {
    // perUser is true only when the parameter is present and its first value parses as true,
    // case-insensitively. For example, "true" or "TRUE" gives true, while "yes" or a missing
    // parameter gives false.
    boolean perUser = params.containsKey("perUser") && Boolean.parseBoolean(params.get("perUser")[0]);
    // The body is given a DTO computed by the report's AbstractTimeReport implementation for that
    // perUser choice.
    return TimeReportBodyTemplate.build(TimeReportBodyTemplate.TimeReportBodyBuilder.create().reportDto(((AbstractTimeReportImpl) DnqUtils.getPersistentClassInstance(report1, "AbstractTimeReport")).getDto(perUser, report1)).report(report1));
  }

  public ReportPrintTemplate getPrintTemplate(Entity report1, Map<String, String[]> params) {
    // Uses the same perUser rule as the body template and passes the result straight to the print
    // builder.
    return TimeReportPrintTemplate.build(TimeReportPrintTemplate.TimeReportPrintBuilder.create().report(report1).perUser(params.containsKey("perUser") && Boolean.parseBoolean(params.get("perUser")[0])));
  }

  public EditReportTemplate getEditTemplate() {
    return EditTimeReportTemplate.build(EditTimeReportTemplate.EditTimeReportBuilder.create());
  }
}
