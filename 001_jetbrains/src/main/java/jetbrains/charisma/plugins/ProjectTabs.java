/*
 * Holds the project tab list, and setTabs checks and orders it: at most one tab may have
 * redirectAfterProjectCreation set, and the stored list is sorted by name and then by priority.
 */
package jetbrains.charisma.plugins;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class ProjectTabs {
  private List<ProjectTab> tabs;

  public ProjectTabs() {
  }

  public List<ProjectTab> getTabs() {
    return tabs;
  }

  /**
   * When two or more tabs are flagged, throws IllegalArgumentException naming them, e.g. 'A, B'.
   * This happens before tabs is assigned, so a rejected list leaves the previous tabs in place.
   */
  public void setTabs(List<ProjectTab> value) {

    // check if there are any tabs marked as 'default'
    Iterable<ProjectTab> defTabs = ListSequence.fromList(value).where(new IWhereFilter<ProjectTab>() {
      public boolean accept(ProjectTab it) {
        return it.getRedirectAfterProjectCreation();
      }
    });
    if (Sequence.fromIterable(defTabs).count() > 1) {
      throw new IllegalArgumentException("Only one project tab can have redirectAfterProjectCreation property set to true, but the following tabs are marked: " + IterableUtils.join(Sequence.fromIterable(defTabs).select(new ISelector<ProjectTab, String>() {
        public String select(ProjectTab it) {
          return it.getName();
        }
      }), ", "));
    }

    // Sorts by name ascending, then by priority descending, so the highest priority comes first.
    // Name order survives among equal priorities only if the second sort keeps ties in order.
    this.tabs = ListSequence.fromList(value).sort(new ISelector<ProjectTab, Comparable<?>>() {
      public Comparable<?> select(ProjectTab it) {
        return it.getName();
      }
    }, true).sort(new ISelector<ProjectTab, Comparable<?>>() {
      public Comparable<?> select(ProjectTab it) {
        return it.getPriority();
      }
    }, false).toListSequence();
  }
}
