/*
 * Group for issue-field reports; it adds each line's duration and estimation to the group totals.
 */
package jetbrains.youtrack.timetracking.report.dto;

public class ReportFieldGroup extends ReportGroup {
  public ReportFieldGroup(String name) {
    super(name);
  }

  protected void updateTimeParameters(ReportLine line) {
    this.duration += line.getDuration();
    this.estimation += line.getEstimation();
  }
}
