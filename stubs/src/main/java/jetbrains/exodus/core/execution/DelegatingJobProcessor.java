// Stand-in for the entity store library: a processor that hands its jobs to another one.
package jetbrains.exodus.core.execution;

import java.util.List;
import jetbrains.exodus.core.dataStructures.Priority;

public class DelegatingJobProcessor<T extends JobProcessor> implements JobProcessor {
  protected final T delegate;
  private String name;
  private JobProcessorExceptionHandler exceptionHandler;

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

  public void start() {
    delegate.start();
  }

  public void finish() {
    delegate.finish();
  }

  public boolean isFinished() {
    return delegate.isFinished();
  }

  public boolean queue(Job job) {
    return queue(job, Priority.normal);
  }

  public boolean queue(Job job, Priority priority) {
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
    return DecoratorJob.newDecoratorJob(this, job);
  }

  private static Job unwrap(Job job) {
    return job instanceof DecoratorJob ? ((DecoratorJob) job).getDecoratedJob() : job;
  }

  public void waitForJobs(long spinTimeout) {
    delegate.waitForJobs(spinTimeout);
  }

  public boolean waitForLatchJob(LatchJob job, long timeout) {
    return delegate.waitForLatchJob(job, timeout);
  }

  public boolean isDispatcherThread() {
    return delegate.isDispatcherThread();
  }

  public Job getCurrentJob() {
    return unwrap(delegate.getCurrentJob());
  }

  public List<Job> pendingJobs() {
    List<Job> result = new java.util.ArrayList<Job>();
    for (Job job : delegate.pendingJobs()) {
      if (job instanceof DecoratorJob && ((DecoratorJob) job).getProcessor() == this) {
        result.add(((DecoratorJob) job).getDecoratedJob());
      }
    }
    return result;
  }

  public int pendingJobsCount() {
    return pendingJobs().size();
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
