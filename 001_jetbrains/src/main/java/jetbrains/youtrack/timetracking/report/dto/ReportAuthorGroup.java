/*
 * Group for author reports; it adds each line's duration and leaves estimation at zero.
 */
package jetbrains.youtrack.timetracking.report.dto;

public class ReportAuthorGroup extends ReportGroup {
  public ReportAuthorGroup(String name) {
    super(name);
  }

  protected void updateTimeParameters(ReportLine line) {
    this.duration += line.getDuration();
  }
}
