/*
 * Builds a time report from denormalized items. populate merges the items into report lines, each
 * adding up duration and estimate, then sorts them by group name and passes them to group, whose
 * groups come from createGroup as ReportFieldGroup. The totals then sum estimation or duration
 * over the groups that populate set.
 */
package jetbrains.youtrack.timetracking.report.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.timetracking.persistence.DenormalizedItem;

public class ReportFieldDto extends ReportDto {

  public ReportFieldDto(String groupBy, boolean perUser) {
    super(groupBy, perUser);
  }

  /**
   * Adds each group's estimation into a mutable wrapper, because the anonymous visitor cannot
   * assign a local variable; with no groups the result is 0.
   */
  public int getTotalEstimation() {
    final Wrappers._int total = new Wrappers._int(0);
    Sequence.fromIterable(getGroups()).visitAll(new IVisitor<ReportGroup>() {
      public void visit(ReportGroup it) {
        total.value += it.getEstimation();
      }
    });
    return total.value;
  }

  public int getTotalDuration() {
    final Wrappers._int total = new Wrappers._int(0);
    Sequence.fromIterable(getGroups()).visitAll(new IVisitor<ReportGroup>() {
      public void visit(ReportGroup it) {
        total.value += it.getDuration();
      }
    });
    return total.value;
  }

  @Override
  protected ReportGroup createGroup(String groupName) {
    return new ReportFieldGroup(groupName);
  }

  public void populate(DenormalizedItem[] items) {
    final Map<Object, ReportLine> lines = MapSequence.fromMap(new HashMap<Object, ReportLine>());
    // Shared across all lines, so in per-user mode an issue estimated at 10 with items by two
    // authors gives 10 to whichever author's item comes first and 0 to the other.
    final Set<String> estimated = new HashSet<String>();
    Sequence.fromIterable(Sequence.fromArray(items)).visitAll(new IVisitor<DenormalizedItem>() {
      public void visit(DenormalizedItem it) {
        // The key is the author in per-user mode and the issue otherwise, paired with the group
        // name, so the same author or issue in two groups gets two lines.
        Object key = new ReportLine.GroupKey(getPerUser() ? it.authorName : it.issueId, it.groupName);
        ReportLine line = MapSequence.fromMap(lines).get(key);
        if (line == null) {
          // An issue's estimate comes from its first item, so it appears once in the report. Other
          // items only add duration.
          MapSequence.fromMap(lines).put(key, line = new ReportLine((getPerUser() ? it.authorName : null), (getPerUser() ? null : it.issueId), (getPerUser() ? null : it.issueSummary), it.groupName));
          line.increase(it.type, it.duration, (estimated.add(it.issueId) ? it.estimate : 0));
        } else {
          line.increase(it.type, it.duration, (estimated.add(it.issueId) ? it.estimate : 0));
        }
      }
    });
    // Lines are sorted by ascending group name before grouping.
    setGroups(group(Sequence.fromIterable(MapSequence.fromMap(lines).values()).sort(new ISelector<ReportLine, Comparable<?>>() {
      public Comparable<?> select(ReportLine it) {
        return it.getGroupName();
      }
    }, true)));
  }
}
