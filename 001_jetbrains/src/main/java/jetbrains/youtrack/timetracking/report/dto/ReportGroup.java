/*
 * Named bucket of report lines. add stores a line and lets the subclass decide which totals it
 * raises. A null name is shown as NULL_GROUP_NAME. getLines sorts by user name or issue summary,
 * depending on the report mode.
 */
package jetbrains.youtrack.timetracking.report.dto;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public abstract class ReportGroup {
  private static final String NULL_GROUP_NAME = "Not attached";
  private String name;
  protected int duration;
  protected int estimation;
  private List<ReportLine> lines;

  public ReportGroup(String name) {
    this.name = (name == null ? NULL_GROUP_NAME : name);
  }

  /**
   * The list is created on the first add, so a group with no lines holds a null list.
   */
  public void add(ReportLine line) {
    if (lines == null) {
      lines = ListSequence.fromList(new ArrayList<ReportLine>());
    }
    ListSequence.fromList(lines).addElement(line);
    updateTimeParameters(line);
  }

  /**
   * Each subclass decides whether estimation is summed as well as duration.
   */
  protected abstract void updateTimeParameters(ReportLine line);

  public String getName() {
    return name;
  }

  public int getDuration() {
    return duration;
  }

  public int getEstimation() {
    return estimation;
  }

  /**
   * The perUser flag should match the report's mode, since per-user lines have no summary and
   * per-issue lines have no user name.
   */
  public Iterable<ReportLine> getLines(final boolean perUser) {
    return ListSequence.fromList(lines).sort(new ISelector<ReportLine, Comparable<?>>() {
      public Comparable<?> select(ReportLine it) {
        return (perUser ? it.getUserName() : it.getIssueSummary());
      }
    }, true);
  }
}
