/*
 * Turns an array of DenormalizedItem into grouped report lines. populate merges items into one
 * ReportLine per author (per-user mode) or per issue, within each group name. It sorts those lines
 * by group name and hands them to group, which cuts them into ReportGroup objects. Subclasses pick
 * the group class through createGroup, which decides whether groups sum estimation. populate must
 * run before getGroups or getTotalDuration return anything useful.
 */
package jetbrains.youtrack.timetracking.report.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.timetracking.persistence.DenormalizedItem;

public abstract class ReportDto {
  /**
   * When true, lines are keyed and labelled by author name; when false, by issue id, with the
   * issue summary kept.
   */
  private boolean myPerUser;
  private Iterable<ReportGroup> myGroups;
  /**
   * The name of what the groups are grouped by (a field, work author or work type), or null.
   */
  private String myGroupBy;

  public ReportDto(boolean perUser) {
    setPerUser(perUser);
  }

  public ReportDto(String groupBy, boolean perUser) {
    this(perUser);
    setGroupBy(groupBy);
  }

  public String getGroupBy() {
    return myGroupBy;
  }

  public void setGroupBy(String groupBy) {
    myGroupBy = groupBy;
  }

  public abstract int getTotalEstimation();

  /**
   * Sums the durations of all groups; for example, groups of 90 and 30 give 120.
   */
  public int getTotalDuration() {
    return Sequence.fromIterable(getGroups()).select(new ISelector<ReportGroup, Integer>() {
      public Integer select(ReportGroup it) {
        return it.getDuration();
      }
    }).foldLeft(0, new ILeftCombinator<Integer, Integer>() {
      public Integer combine(Integer s, Integer it) {
        return s + it;
      }
    });
  }

  protected abstract ReportGroup createGroup(String name);

  /**
   * Expects lines already sorted by group name, because only neighbouring lines with equal names
   * share a group. Lines whose group name is null all go into one group, which is appended last.
   * For example, names A, A, B, null give groups A (2 lines), B (1 line), then the null group (1
   * line).
   */
  protected Iterable<ReportGroup> group(Iterable<ReportLine> lines) {
    final List<ReportGroup> groups = ListSequence.fromList(new ArrayList<ReportGroup>());
    final Wrappers._T<ReportGroup> nullGroup = new Wrappers._T<ReportGroup>();
    final Wrappers._T<String> currentGroupName = new Wrappers._T<String>(null);
    Sequence.fromIterable(lines).visitAll(new IVisitor<ReportLine>() {
      public void visit(ReportLine line) {
        if (line.getGroupName() == null) {
          if (nullGroup.value == null) {
            nullGroup.value = createGroup(null);
          }
          nullGroup.value.add(line);
        } else {
          // A new group starts whenever the name differs from the previous line's name, or when no
          // group exists yet.
          if (notEqualsNullSafe(line.getGroupName(), currentGroupName.value) || ListSequence.fromList(groups).isEmpty()) {
            currentGroupName.value = line.getGroupName();
            ListSequence.fromList(groups).addElement(createGroup(currentGroupName.value));
          }
          // The last group is the one just created or the one still being filled for this name.
          ListSequence.fromList(groups).last().add(line);
        }
      }
    });
    if (nullGroup.value != null) {
      ListSequence.fromList(groups).addElement(nullGroup.value);
    }
    return groups;
  }

  /**
   * Items with the same author (or issue id) and group name add up into a single line.
   */
  public void populate(DenormalizedItem[] items) {
    Map<Object, ReportLine> lines = MapSequence.fromMap(new HashMap<Object, ReportLine>());
    Set<String> processedIssues = SetSequence.<String>fromSet(new HashSet<String>());
    for (DenormalizedItem item : items) {
      // In per-user mode the key uses the author name and the issue id is dropped, so one author's
      // work on many issues within a group becomes one line.
      Object key = new ReportLine.GroupKey((getPerUser() ? item.authorName : item.issueId), item.groupName);
      ReportLine line = MapSequence.fromMap(lines).get(key);
      if (line == null) {
        line = new ReportLine((getPerUser() ? item.authorName : null), (getPerUser() ? null : item.issueId), (getPerUser() ? null : item.issueSummary), item.groupName);
        MapSequence.fromMap(lines).put(key, line);
      }
      // Each issue's estimate is counted only on its first item across the whole array. For
      // example, two items of issue X with estimate 60 add 60 once, not 120. In per-user mode the
      // estimate lands on the line of whichever author's item comes first.
      line.increase(item.type, item.duration, (SetSequence.<String>fromSet(processedIssues).contains(item.issueId) ? 0 : item.estimate));
      SetSequence.<String>fromSet(processedIssues).addElement(item.issueId);
    }
    // Sorting by group name makes equal names adjacent, which group needs.
    setGroups(group(Sequence.fromIterable(MapSequence.fromMap(lines).values()).sort(new ISelector<ReportLine, Comparable<?>>() {
      public Comparable<?> select(ReportLine it) {
        return it.getGroupName();
      }
    }, true)));
  }

  public boolean getPerUser() {
    return myPerUser;
  }

  private void setPerUser(boolean value) {
    myPerUser = value;
  }

  public Iterable<ReportGroup> getGroups() {
    return myGroups;
  }

  protected void setGroups(Iterable<ReportGroup> value) {
    myGroups = value;
  }

  /**
   * Two nulls count as equal; null and a non-null value count as different.
   */
  private static boolean notEqualsNullSafe(Object value, Object other) {
    return value != null ? !value.equals(other) : other != null;
  }
}
