/*
 * Report grouped by work item type; its groups are ReportTypeGroup, which sum duration only.
 */
package jetbrains.youtrack.timetracking.report.dto;

public class ReportTypeDto extends ReportWorkFieldDto {
  public ReportTypeDto(boolean perUser) {
    super(perUser);
  }

  protected ReportGroup createGroup(String name) {
    return new ReportTypeGroup(name);
  }
}
