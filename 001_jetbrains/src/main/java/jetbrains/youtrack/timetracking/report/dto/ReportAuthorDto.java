package jetbrains.youtrack.timetracking.report.dto;

public class ReportAuthorDto extends ReportWorkFieldDto {
  public ReportAuthorDto(boolean perUser) {
    super(perUser);
  }

  /**
   * Author groups sum only duration, so their estimation stays zero.
   */
  protected ReportGroup createGroup(String name) {
    return new ReportAuthorGroup(name);
  }
}
