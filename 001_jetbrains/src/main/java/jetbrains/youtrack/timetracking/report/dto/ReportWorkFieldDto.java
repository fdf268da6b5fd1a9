/*
 * Base for reports grouped by author or by work type. Their groups carry no estimation, so
 * populate works out the total estimation on its own from the raw items, counting each issue's
 * estimate once.
 */
package jetbrains.youtrack.timetracking.report.dto;

import java.util.HashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.timetracking.persistence.DenormalizedItem;

public abstract class ReportWorkFieldDto extends ReportDto {
  /**
   * Never reset, so every call to populate adds to it.
   */
  private int totalEstimation = 0;

  public ReportWorkFieldDto(boolean perUser) {
    super(perUser);
  }

  public int getTotalEstimation() {
    return totalEstimation;
  }

  /**
   * Items of issue X (estimate 60) twice and issue Y (30) once give a total estimation of 90.
   */
  public void populate(DenormalizedItem[] items) {
    super.populate(items);
    Set<String> processedIssueIds = SetSequence.<String>fromSet(new HashSet<String>());
    for (DenormalizedItem item : items) {
      if (!(SetSequence.<String>fromSet(processedIssueIds).contains(item.issueId))) {
        totalEstimation += item.estimate;
        SetSequence.<String>fromSet(processedIssueIds).addElement(item.issueId);
      }
    }

  }
}
