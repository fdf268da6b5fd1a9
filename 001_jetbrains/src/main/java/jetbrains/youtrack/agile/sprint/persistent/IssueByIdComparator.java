/*
 * Orders entity containers by their local id, smallest first; the constructor is private, so the
 * shared COMPARATOR field is the only instance.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import java.util.Comparator;

import jetbrains.youtrack.agile.sprint.dto.IEntityContainer;

public class IssueByIdComparator implements Comparator<IEntityContainer> {

  public static IssueByIdComparator COMPARATOR = new IssueByIdComparator();
  private IssueByIdComparator() {
  }

  @Override
  public int compare(IEntityContainer ic1, IEntityContainer ic2) {
    return (int) (ic1.getEntityLocalId() - ic2.getEntityLocalId());
  }
}
