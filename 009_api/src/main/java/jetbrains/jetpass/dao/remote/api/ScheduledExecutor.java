/*
 * Scheduling contract that takes a task and a period and offers no way to cancel.
 */
package jetbrains.jetpass.dao.remote.api;

public interface ScheduledExecutor {

  /**
   * Runs the task every period milliseconds.
   */
  void scheduleAtFixedRate(Runnable task, long period);
}
