// Stand-in for the entity store library: a unit of background work run by a JobProcessor.
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.core.dataStructures.Priority;

public abstract class Job {
  private JobProcessor processor;
  private List<JobHandler> finishedHandlers;
  private Thread executingThread;
  private long startedAt;
  private boolean wasQueued;

  protected Job() {
  }

  /**
   * Queues the job on the processor at once.
   */
  protected Job(JobProcessor processor) {
    this(processor, Priority.normal);
  }

  protected Job(JobProcessor processor, Priority priority) {
    this.processor = processor;
    queue(priority);
  }

  public JobProcessor getProcessor() {
    return processor;
  }

  public void setProcessor(JobProcessor processor) {
    this.processor = processor;
  }

  public boolean queue(Priority priority) {
    wasQueued = processor != null && processor.queue(this, priority);
    return wasQueued;
  }

  public boolean wasQueued() {
    return wasQueued;
  }

  void resetState() {
    finishedHandlers = null;
    executingThread = null;
    wasQueued = false;
  }

  public boolean queue() {
    return queue(Priority.normal);
  }

  public String getName() {
    String name = getClass().getSimpleName();
    return name.length() == 0 ? "Anonymous job" : name;
  }

  public String getGroup() {
    return getClass().getName();
  }

  public Thread getExecutingThread() {
    return executingThread;
  }

  public long getStartedAt() {
    return startedAt;
  }

  public synchronized void registerJobFinishedHandler(JobHandler handler) {
    if (finishedHandlers == null) {
      finishedHandlers = new ArrayList<JobHandler>();
    }
    finishedHandlers.add(handler);
  }

  /**
   * Runs the job on the current thread, then the finished handlers; the exception handler of the
   * processor gets any failure.
   */
  public final void run(JobProcessorExceptionHandler handler, Thread thread) {
    executingThread = thread;
    startedAt = System.currentTimeMillis();
    Throwable failure = null;
    try {
      execute();
    } catch (Throwable t) {
      failure = t;
    }
    try {
      runFinishedHandlers();
    } catch (Throwable t) {
      if (failure == null) {
        failure = t;
      }
    }
    executingThread = null;
    if (failure != null) {
      if (handler != null) {
        handler.handle(processor, this, failure);
      } else {
        failure.printStackTrace();
      }
    }
  }

  void runFinishedHandlers() {
    List<JobHandler> handlers;
    synchronized (this) {
      handlers = finishedHandlers == null ? null : new ArrayList<JobHandler>(finishedHandlers);
    }
    if (handlers != null) {
      for (JobHandler h : handlers) {
        h.handle(this);
      }
    }
  }

  public boolean isEqualTo(Job job) {
    return this == job;
  }

  public boolean equals(Object obj) {
    return obj == this || (obj != null && obj.getClass() == getClass() && isEqualTo((Job) obj));
  }

  public int hashCode() {
    return System.identityHashCode(this);
  }

  protected abstract void execute() throws Throwable;
}
