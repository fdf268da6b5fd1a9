/*
 * Keeps the report rendering settings, one per report type, in a list sorted by display name, and
 * finds the settings for a type name or for a report entity. Building an instance registers a new
 * ReportListener for "Report" events with the shared EventsMultiplexer, so each instance adds one
 * more listener. Lookups read the list that setSettings stores.
 */
package jetbrains.charisma.smartui.report;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ReportsSettigns {

  /**
   * Set only through setSettings; until then it holds no list.
   */
  private List<ReportRenderingSettings> myRenderingSettingsList;

  public ReportsSettigns() {
    EventsMultiplexer.getInstance().addListener("Report", new ReportListener());
  }

  /**
   * Returns the first settings, in display-name order, whose type equals the argument ignoring
   * case.
   */
  public ReportRenderingSettings getByType(final String type) {
    return ListSequence.fromList(getRenderingSettingsList()).findFirst(new IWhereFilter<ReportRenderingSettings>() {
      public boolean accept(ReportRenderingSettings it) {
        return it.getType().equalsIgnoreCase(type);
      }
    });
  }

  /**
   * Reads the type stored on the report entity and resolves it with getByType.
   */
  public ReportRenderingSettings getByReport(Entity report) {
    ReportImpl repor = (ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report");
    String type = repor.getType(report);
    return getByType(type);
  }

  public void setSettings(Iterable<ReportRenderingSettings> renderingSettingsList) {
    // The sort is ascending by display name (the flag is true), so when two types match
    // case-insensitively, getByType returns the one whose display name sorts first.
    setRenderingSettingsList(Sequence.fromIterable(renderingSettingsList).sort(new ISelector<ReportRenderingSettings, Comparable<?>>() {
      public Comparable<?> select(ReportRenderingSettings it) {
        return it.getTypeDisplayName();
      }
    }, true).toListSequence());
  }

  /**
   * Hands out the stored list itself, not a copy.
   */
  public List<ReportRenderingSettings> getRenderingSettingsList() {
    return myRenderingSettingsList;
  }

  private void setRenderingSettingsList(List<ReportRenderingSettings> value) {
    myRenderingSettingsList = value;
  }
}
