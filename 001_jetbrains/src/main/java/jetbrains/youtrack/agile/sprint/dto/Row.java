/*
 * Groups one board row's tasks by column. It keeps an ordered collection for each column and
 * running totals for the row. addTask sorts each BoardTask into one of three cases. A task without
 * a column only raises the board's invisible count. A task in a collapsed column only adds to the
 * time totals. Any other task is counted and stored in its column's ordered collection, which is
 * created the first time that column gets a task.
 */
package jetbrains.youtrack.agile.sprint.dto;

import jetbrains.exodus.core.dataStructures.decorators.HashMapDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Row<T extends Entity> implements ITasksContainer, IEntityContainer<T> {
  /**
   * Holds an entry only for columns that have received a visible task, so a missing key means
   * nothing is shown in that column.
   */
  private HashMapDecorator<Column, OrderedIssuesIterable<Task>> tasksPerColumn;
  protected Board board;

  protected Integer tasksSpentTime = 0;

  private int myTasksCount;

  public Row(Board board) {
    this.board = board;
    this.tasksPerColumn = new HashMapDecorator<Column, OrderedIssuesIterable<Task>>();
  }

  @Nullable
  public TakeIterable<Task> getTasks(Column column) {
    OrderedIssuesIterable<Task> tasks = tasksPerColumn.get(column);
    // Returns null rather than an empty sequence for a column with no tasks. Otherwise it caps the
    // output at the board's per-column limit: with a limit of 20, a column holding 25 tasks yields
    // 20.
    return tasks == null ? null : IterableExt.take(tasks, board.getMaxTasksPerColumn());
  }

  public boolean isEmpty() {
    // Stays true until a task lands in an expanded column; tasks in collapsed columns or with no
    // column leave it true.
    return tasksPerColumn.isEmpty();
  }

  public boolean hasTasks(Column column) {
    return tasksPerColumn.get(column) != null;
  }

  @Override
  public void addTask(Task task) {
    if (!(task instanceof BoardTask)) {
      throw new IllegalArgumentException();
    }
    Column col = ((BoardTask) task).getColumn();
    // A task without a column is shown in no row, so only the board's invisible counter changes.
    if (col == null) {
      board.incInvisibleTasks();
      return;
    }
    // Runs before the collapsed check, so tasks in collapsed columns still count toward the row's
    // time totals.
    estimatibleTaskAdded(task);
    // Tasks in collapsed columns add nothing to the row count, the board's visible tally or the
    // stored tasks.
    if (col.getCollapsed()) {
      return;
    }
    setTasksCount(getTasksCount() + 1);
    board.incVisibleTasks();
    col.taskAdded(task);
    OrderedIssuesIterable<Task> tasks = tasksPerColumn.get(col);
    if (tasks == null) {
      // Created on first use with the sprint's sort order for this row and column settings, so the
      // tasks it holds follow that order.
      tasks = new OrderedIssuesIterable<Task>(((SprintImpl) DnqUtils.getPersistentClassInstance(board.getSprint(), "Sprint")).getSortOrderIterable(this, col.getColumnSettings(), board.getSprint()));
      tasksPerColumn.put(col, tasks);
    }
    tasks.add(task);
  }

  public Board getBoard() {
    return board;
  }

  @NotNull
  public Entity getSprint() {
    return this.getBoard().getSprint();
  }

  /**
   * The base row has no backing entity, so it returns null here and -1 for the local id below.
   */
  @Override
  public T getEntity() {
    return null;
  }

  @Override
  public long getEntityLocalId() {
    return -1;
  }

  protected void estimatibleTaskAdded(Task task) {
    // Spent time builds up only when the board has a spent-time field and estimates can be read;
    // otherwise it stays 0.
    if (board.getHasSpentTimeField() && board.getCanReadEstimation()) {
      this.tasksSpentTime += task.getSpentTime();
    }
  }

  public int getTasksCount() {
    return myTasksCount;
  }

  private void setTasksCount(int value) {
    myTasksCount = value;
  }
}
