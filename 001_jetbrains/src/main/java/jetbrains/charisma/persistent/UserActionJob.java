/*
 * Runs an optional Runnable as a background job, after calling each registered starting handler
 * with the job itself. The job's progress is kept in a volatile state that other threads can poll.
 * Registration and the copy taken at the start of execute share the object's lock, so a handler
 * added while the job is running is not called for this run.
 */
package jetbrains.charisma.persistent;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.core.execution.JobHandler;

/**
 * A long action a user started (an export, a bulk change), run once in the background; its state
 * tells whether it waits, runs or is done. Handlers hear when it starts.
 */
public class UserActionJob extends CharismaJob {
  public enum State {
    QUEUED,
    EXECUTING,
    FINISHED
  }

  private Runnable action;
  private volatile State state = State.QUEUED;
  private final List<JobHandler> startingHandlers = new ArrayList<JobHandler>();

  public UserActionJob(Runnable action, String actionName) {
    super(actionName);
    this.action = action;
  }

  public UserActionJob(String actionName) {
    this(null, actionName);
  }

  public void setAction(Runnable action) {
    this.action = action;
  }

  public State getState() {
    return state;
  }

  public synchronized void registerJobStartingHandler(JobHandler handler) {
    startingHandlers.add(handler);
  }

  protected void execute() throws Throwable {
    List<JobHandler> handlers;
    synchronized (this) {
      handlers = new ArrayList<JobHandler>(startingHandlers);
    }
    // The finally block sets FINISHED even when a handler or the action throws, so pollers never
    // see the job stuck in EXECUTING. The exception still propagates to the caller.
    state = State.EXECUTING;
    try {
      for (JobHandler handler : handlers) {
        handler.handle(this);
      }
      // A job that was built without an action and never given one still runs its handlers and
      // finishes.
      if (action != null) {
        action.run();
      }
    } finally {
      state = State.FINISHED;
    }
  }
}
