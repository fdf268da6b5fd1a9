/*
 * Report grouped by work author; its groups are ReportAuthorGroup, so group totals hold duration
 * but no estimation.
 */
package jetbrains.youtrack.timetracking.report.dto;

public class ReportAuthorDto extends ReportWorkFieldDto {
  public ReportAuthorDto(boolean perUser) {
    super(perUser);
  }

  public ReportAuthorDto(String groupBy, boolean perUser) {
    this(perUser);
    setGroupBy(groupBy);
  }

  protected ReportGroup createGroup(String name) {
    return new ReportAuthorGroup(name);
  }
}
