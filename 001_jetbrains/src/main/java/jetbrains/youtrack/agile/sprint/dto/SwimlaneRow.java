/*
 * Adds swimlane-level data to a board row: a hidden flag fixed when the row is built and a running
 * sum of its tasks' estimates. It also declares abstract hooks for rendering, access checks,
 * presentation and moving the row to the backlog, which each swimlane kind supplies.
 */
package jetbrains.youtrack.agile.sprint.dto;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;

public abstract class SwimlaneRow<T extends Entity> extends Row<T> {

  /**
   * Starts at the time tracker's zero only when estimates can be read; otherwise it stays null.
   */
  protected Number subtasksEstimationSum;

  private boolean myHidden;

  public SwimlaneRow(Board board, boolean hidden) {
    super(board);
    setHidden(hidden);
    if (board.getCanReadEstimation()) {
      subtasksEstimationSum = board.getTimeTrackingDataAccessor().getZero();
    }
  }

  public abstract boolean isResolved();

  public abstract IRenderable getTemplate();

  public abstract boolean isAccessible(Operation op);

  public abstract boolean hasPermission(Permission permission);

  public abstract String getPresentation();

  public abstract Number getOwnEstimationValue();

  public abstract boolean canBeMovedToBacklog();

  public Number getSubtasksEstimationSum() {
    return subtasksEstimationSum;
  }

  @Override
  protected void estimatibleTaskAdded(Task task) {
    // Keeps the parent's spent-time sum, then adds the task's estimate into the row total through
    // the time tracker, so each added task's estimate is counted once.
    super.estimatibleTaskAdded(task);
    if (board.getCanReadEstimation()) {
      this.subtasksEstimationSum = board.getTimeTrackingDataAccessor().sumEstimations(this.subtasksEstimationSum, task.getEstimationValue());
    }
  }

  public String getEstimationFieldSumPresentation() {
    // Joins the estimate sum with the spent time; the sum can be null when estimates can't be
    // read.
    return board.getTimeTrackingDataAccessor().getEstimationAndSpentTimePresentation(this.getSubtasksEstimationSum(), this.tasksSpentTime);
  }

  public boolean getHidden() {
    return myHidden;
  }

  private void setHidden(boolean value) {
    myHidden = value;
  }
}
