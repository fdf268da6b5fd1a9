/*
 * Provides the rendering settings for the "TimeReport" report type. It exports saved report data
 * as CSV and converts REST TimeReport objects into persisted TimeReport entities and back onto
 * them. createFrom builds a new entity, copies the common fields with doCreate, then sets the
 * group-by id and a newly produced range. updateFrom follows the same steps on an existing entity,
 * handing the current range to getNew.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;
import jetbrains.youtrack.timetracking.rest.TimeReport;
import jetbrains.youtrack.timetracking.rest.TimeReportParameters;

public class TimeReportRenderingSettings extends YoutrackReportRenderingSettings {
  public TimeReportRenderingSettings() {
    super("TimeReport", "TimeReport.Display_Name");
  }

  public void export(Entity report, PrintWriter writer) throws IOException {
    // The report's saved data is cast to an Object array and written to CSV by reflection over its
    // elements.
    CSVExport.reflectionBasedExport(writer, ((Object[]) ((ReportImpl) DnqUtils.<ReportImpl>getPersistentClassInstance(report, "Report")).getSavedData(report)));
  }

  /**
   * Incoming report objects are expected to be TimeReport instances; createFrom and updateFrom
   * cast to it.
   */
  public Class getMarshaller() {
    return TimeReport.class;
  }

  public Entity createFrom(final Object obj) {
    TimeReport tr = (TimeReport) obj;
    final Entity newEntity = TimeReportImpl.constructor();
    this.doCreate(newEntity, tr);
    final TimeReportParameters params = tr.getParameters();
    ((TimeReportImpl) DnqUtils.<TimeReportImpl>getPersistentClassInstance(newEntity, "TimeReport")).setGroupById(params.getGroupById(), newEntity);
    // getNew receives null here because a freshly constructed entity has no range yet.
    final Entity range = params.getRange().getNew(null);
    DirectedAssociationSemantics.setToOne(newEntity, "range", range);
    return newEntity;
  }

  /**
   * Time reports are always reported as not slow.
   */
  public boolean isSlow(Entity report) {
    return false;
  }

  public void updateFrom(final Entity report, final Object obj) {
    TimeReport tr = (TimeReport) obj;
    this.doUpdate(report, tr);
    final Entity entity = DnqUtils.<Entity>cast(report, "TimeReport");
    TimeReportParameters params = tr.getParameters();
    ((TimeReportImpl) DnqUtils.<TimeReportImpl>getPersistentClassInstance(entity, "TimeReport")).setGroupById(params.getGroupById(), entity);
    // Unlike createFrom, the entity's current range is passed to getNew; whatever it returns is
    // then linked as the range.
    final Entity range = params.getRange().getNew(AssociationSemantics.<Entity>getToOne(entity, "range"));
    DirectedAssociationSemantics.setToOne(entity, "range", range);
  }
}
