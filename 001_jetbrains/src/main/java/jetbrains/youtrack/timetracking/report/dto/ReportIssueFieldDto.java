/*
 * Report grouped by an issue field value. Its groups are ReportFieldGroup, which sums estimation
 * as well as duration, so the total estimation is the sum over the groups.
 */
package jetbrains.youtrack.timetracking.report.dto;

import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class ReportIssueFieldDto extends ReportDto {
  public ReportIssueFieldDto(boolean perUser) {
    super(perUser);
  }

  protected ReportGroup createGroup(String name) {
    return new ReportFieldGroup(name);
  }

  /**
   * Group estimations of 120 and 30 give 150. Each issue's estimate was counted only once in
   * populate, so issues are not counted twice here.
   */
  public int getTotalEstimation() {
    return Sequence.fromIterable(getGroups()).select(new ISelector<ReportGroup, Integer>() {
      public Integer select(ReportGroup it) {
        return it.getEstimation();
      }
    }).foldLeft(0, new ILeftCombinator<Integer, Integer>() {
      public Integer combine(Integer s, Integer it) {
        return s + it;
      }
    });
  }
}
