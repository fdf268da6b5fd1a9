// Stand-in for the entity store library: a processor that runs its jobs on another one's
// thread(s). Subclasses may hook into queueing (push), the start and finish of the processor and
// each job (called on the running thread).
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.core.dataStructures.Priority;

public class DelegatingJobProcessor<T extends JobProcessor> implements JobProcessor {
  protected final T delegate;
  private String name;
  private JobProcessorExceptionHandler exceptionHandler;
  private volatile boolean started;
  private volatile boolean finished;

  public DelegatingJobProcessor(T delegate) {
    this.delegate = delegate;
    this.name = delegate.getName();
  }

  public T getDelegate() {
    return delegate;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public synchronized void start() {
    if (started) {
      return;
    }
    started = true;
    finished = false;
    delegate.start();
    delegate.queue(new Job() {
      protected void execute() throws Throwable {
        processorStarted();
      }
    }, Priority.highest);
  }

  /**
   * Runs processorFinished on the delegate's thread and stops taking jobs; the delegate (which may
   * be shared) keeps running.
   */
  public void finish() {
    synchronized (this) {
      if (finished) {
        return;
      }
      finished = true;
    }
    LatchJob last = new LatchJob() {
      protected void execute() throws Throwable {
        try {
          processorFinished();
        } finally {
          release();
        }
      }
    };
    if (!(delegate.isDispatcherThread())) {
      delegate.waitForLatchJob(last, 10000, Priority.lowest);
    } else {
      processorFinished();
    }
  }

  public boolean isFinished() {
    return finished || delegate.isFinished();
  }

  protected void processorStarted() {
  }

  protected void processorFinished() {
  }

  public void beforeProcessingJobInternal() {
  }

  public void afterProcessingJobInternal() {
  }

  /**
   * Runs one of this processor's jobs on the current (delegate's) thread.
   */
  void runJob(Job job) {
    beforeProcessingJobInternal();
    try {
      job.run(exceptionHandler, Thread.currentThread());
    } finally {
      afterProcessingJobInternal();
    }
  }

  public boolean queue(Job job) {
    return queue(job, Priority.normal);
  }

  public boolean queue(Job job, Priority priority) {
    if (finished) {
      return false;
    }
    job.setProcessor(this);
    return push(job, priority);
  }

  protected boolean push(Job job, Priority priority) {
    job.setProcessor(this);
    return delegate.queue(wrap(job), priority);
  }

  public Job queueAt(Job job, long millis) {
    job.setProcessor(this);
    return unwrap(delegate.queueAt(wrap(job), millis));
  }

  public Job queueIn(Job job, long millis) {
    job.setProcessor(this);
    return unwrap(delegate.queueIn(wrap(job), millis));
  }

  private Job wrap(Job job) {
    return new WrappedJob(this, job);
  }

  private static Job unwrap(Job job) {
    return WrappedJob.unwrap(job);
  }

  public void waitForJobs(long spinTimeout) {
    delegate.waitForJobs(spinTimeout);
  }

  public boolean waitForLatchJob(LatchJob job, long timeout) {
    return waitForLatchJob(job, timeout, Priority.lowest);
  }

  public boolean waitForLatchJob(LatchJob job, long timeout, Priority priority) {
    if (!(queue(job, priority))) {
      return false;
    }
    try {
      return job.await(timeout);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public boolean isDispatcherThread() {
    return delegate.isDispatcherThread();
  }

  public Job getCurrentJob() {
    Job job = delegate.getCurrentJob();
    return job instanceof WrappedJob && job.getProcessor() == this ? ((WrappedJob) job).getJob() : null;
  }

  public List<Job> getPendingJobs() {
    return own(delegate.getPendingJobs());
  }

  public List<Job> getPendingTimedJobs() {
    return own(delegate.getPendingTimedJobs());
  }

  /**
   * This processor's jobs among the delegate's (which may be shared).
   */
  private List<Job> own(List<Job> jobs) {
    List<Job> result = new ArrayList<Job>();
    for (Job job : jobs) {
      if (job instanceof WrappedJob && job.getProcessor() == this) {
        result.add(((WrappedJob) job).getJob());
      }
    }
    return result;
  }

  public int pendingJobs() {
    return getPendingJobs().size();
  }

  public int pendingTimedJobs() {
    return getPendingTimedJobs().size();
  }

  public JobProcessorExceptionHandler getExceptionHandler() {
    return exceptionHandler;
  }

  public void setExceptionHandler(JobProcessorExceptionHandler handler) {
    this.exceptionHandler = handler;
  }

  public String toString() {
    return name;
  }
}
