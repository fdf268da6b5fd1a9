/*
 * Group for work-type reports; it adds each line's duration and leaves estimation at zero.
 */
package jetbrains.youtrack.timetracking.report.dto;

public class ReportTypeGroup extends ReportGroup {
  public ReportTypeGroup(String groupName) {
    super(groupName);
  }

  protected void updateTimeParameters(ReportLine line) {
    this.duration += line.getDuration();
  }
}
