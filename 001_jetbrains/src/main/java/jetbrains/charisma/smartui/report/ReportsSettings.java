/*
 * Holds the list of rendering settings, one per report type, and finds the one for a type name or
 * a report entity. Each new instance also registers a ReportListener for Report entity events.
 */
package jetbrains.charisma.smartui.report;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ReportsSettings {
  private List<YoutrackReportRenderingSettings> renderingSettingsList;

  public ReportsSettings() {
    EventsMultiplexer.getInstance().addListener("Report", new ReportListener());
  }
  public YoutrackReportRenderingSettings getByType(final String type) {
    // Matches types ignoring case, so "Time" and "time" find the same settings; the first match in
    // the sorted list wins.
    return ListSequence.fromList(renderingSettingsList).findFirst(new IWhereFilter<YoutrackReportRenderingSettings>() {
      public boolean accept(YoutrackReportRenderingSettings it) {
        return it.getType().equalsIgnoreCase(type);
      }
    });
  }
  public YoutrackReportRenderingSettings getByReport(Entity report) {
    return getByType(((ReportImpl)DnqUtils.getPersistentClassInstance(report, "Report")).getType(report));
  }
  public void setSettings(List<YoutrackReportRenderingSettings> renderingSettingsList) {
    // Keeps the list sorted by type, which also sets the order that getAllSettingsList returns.
    this.renderingSettingsList = ListSequence.fromList(renderingSettingsList).sort(new ISelector<YoutrackReportRenderingSettings, Comparable<?>>() {
      public Comparable<?> select(YoutrackReportRenderingSettings it) {
        return it.getType();
      }
    }, true).toListSequence();
  }
  public List<YoutrackReportRenderingSettings> getAllSettingsList() {
    return renderingSettingsList;
  }
}
