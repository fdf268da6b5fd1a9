/*
 * Holds a backlog issue's ordering index, swimlane flag and whether it matched the backlog query,
 * and registers itself with its container when constructed.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.agile.sprint.dto.ITasksContainer;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.Nullable;

public class BacklogTask extends Task {
  private boolean myIsSwimlane;
  private int myIndex;
  private boolean myMatchesBacklog;

  public BacklogTask(final int index, final Entity agile, final @Nullable ITasksContainer container, final Entity issue, final boolean isSwimlane, final boolean matchesBacklog) {
    super(agile, issue);
    setIndex(index);
    setIsSwimlane(isSwimlane);
    setMatchesBacklog(matchesBacklog);
    // A null container leaves the task unattached to any list.
    if (container != null) {
      container.addTask(this);
    }
  }

  @Override
  public int compareTo(Task task) {
    // Orders by absolute index, so ancestor-only tasks with negative indices sort as if positive.
    // Backlog keeps indices small, so the subtraction cannot overflow.
    return Math.abs(getIndex()) - Math.abs(((BacklogTask) task).getIndex());
  }

  public boolean getIsSwimlane() {
    return myIsSwimlane;
  }

  private void setIsSwimlane(boolean value) {
    myIsSwimlane = value;
  }

  public int getIndex() {
    return myIndex;
  }

  public void setIndex(int value) {
    myIndex = value;
  }

  public boolean getMatchesBacklog() {
    return myMatchesBacklog;
  }

  private void setMatchesBacklog(boolean value) {
    myMatchesBacklog = value;
  }
}
