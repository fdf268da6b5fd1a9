/*
 * Accepts board or backlog tasks one at a time through its single addTask method.
 */
package jetbrains.youtrack.agile.sprint.dto;

/**
 * Something board or backlog tasks are put into: a row, a parent task or the backlog.
 */
public interface ITasksContainer {
  void addTask(Task task);
}
