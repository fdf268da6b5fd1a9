// Stand-in for the entity store library: spreads jobs over several threads; equal jobs always go to the same thread.
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.core.dataStructures.Priority;

public class MultiThreadDelegatingJobProcessor implements JobProcessor {
  private String name;
  private final ThreadJobProcessor[] processors;
  private JobProcessorExceptionHandler exceptionHandler;

  public MultiThreadDelegatingJobProcessor(String name, int threadCount) {
    this.name = name;
    processors = new ThreadJobProcessor[Math.max(1, threadCount)];
    for (int i = 0; i < processors.length; i++) {
      processors[i] = new ThreadJobProcessor(name + "-" + i);
    }
  }

  public int getThreadCount() {
    return processors.length;
  }

  private ThreadJobProcessor processorFor(Job job) {
    return processors[(job.hashCode() & 0x7fffffff) % processors.length];
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void start() {
    for (ThreadJobProcessor p : processors) {
      p.start();
    }
  }

  public void finish() {
    for (ThreadJobProcessor p : processors) {
      p.finish();
    }
  }

  public boolean isFinished() {
    return processors[0].isFinished();
  }

  public boolean queue(Job job) {
    return queue(job, Priority.normal);
  }

  public boolean queue(Job job, Priority priority) {
    job.setProcessor(this);
    return processorFor(job).queue(new WrappedJob(this, job), priority);
  }

  public Job queueAt(Job job, long millis) {
    job.setProcessor(this);
    Job old = processorFor(job).queueAt(new WrappedJob(this, job), millis);
    return WrappedJob.unwrap(old);
  }

  public Job queueIn(Job job, long millis) {
    return queueAt(job, System.currentTimeMillis() + millis);
  }

  public void waitForJobs(long spinTimeout) {
    for (ThreadJobProcessor p : processors) {
      p.waitForJobs(spinTimeout);
    }
  }

  public boolean waitForLatchJob(LatchJob job, long timeout) {
    return processors[0].waitForLatchJob(job, timeout);
  }

  public boolean waitForLatchJob(LatchJob job, long timeout, Priority priority) {
    return processors[0].waitForLatchJob(job, timeout, priority);
  }

  public boolean isDispatcherThread() {
    for (ThreadJobProcessor p : processors) {
      if (p.isCurrentThread()) {
        return true;
      }
    }
    return false;
  }

  public Job getCurrentJob() {
    for (ThreadJobProcessor p : processors) {
      if (p.isCurrentThread()) {
        Job job = p.getCurrentJob();
        return WrappedJob.unwrap(job);
      }
    }
    return null;
  }

  public List<Job> getPendingJobs() {
    List<Job> result = new ArrayList<Job>();
    for (ThreadJobProcessor p : processors) {
      for (Job job : p.getPendingJobs()) {
        result.add(WrappedJob.unwrap(job));
      }
    }
    return result;
  }

  public List<Job> getPendingTimedJobs() {
    List<Job> result = new ArrayList<Job>();
    for (ThreadJobProcessor p : processors) {
      for (Job job : p.getPendingTimedJobs()) {
        result.add(WrappedJob.unwrap(job));
      }
    }
    return result;
  }

  public int pendingJobs() {
    int result = 0;
    for (ThreadJobProcessor p : processors) {
      result += p.pendingJobs();
    }
    return result;
  }

  public int pendingTimedJobs() {
    int result = 0;
    for (ThreadJobProcessor p : processors) {
      result += p.pendingTimedJobs();
    }
    return result;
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
