/*
 * Job processor on one named thread that wraps every queued job in a ContainerJob, which captures
 * the queuing thread's bean container. When the wrapper runs, it binds that container, runs the
 * original job with its processor's exception handler and unbinds the container. The scheduling
 * queues hand back the original job rather than the wrapper, and wrappers compare and hash by
 * their inner job, so two wrappers of equal jobs count as equal.
 */
package webr.framework.controller;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessor;

/**
 * Runs jobs on its own thread with the local bean container of the code that queued them, so
 * local-scope beans resolve inside the jobs as they do in the request.
 */
public class BeanContainerAwareSingleThreadDelegatingJobProcessor extends DelegatingJobProcessor<JobProcessor> {
  public BeanContainerAwareSingleThreadDelegatingJobProcessor(String name) {
    this(name, false);
  }

  public BeanContainerAwareSingleThreadDelegatingJobProcessor(String name, boolean start) {
    // The thread stays stopped unless start is true.
    this(new ThreadJobProcessor(name), start);
  }

  protected BeanContainerAwareSingleThreadDelegatingJobProcessor(JobProcessor delegate, boolean start) {
    super(delegate);
    if (start) {
      start();
    }
  }

  public boolean queue(Job job, Priority priority) {
    // The wrapper is built here on the queuing thread, so it captures that thread's container.
    return super.queue(new ContainerJob(job), priority);
  }

  public Job queueAt(Job job, long millis) {
    return unwrap(super.queueAt(new ContainerJob(job), millis));
  }

  public Job queueIn(Job job, long millis) {
    return unwrap(super.queueIn(new ContainerJob(job), millis));
  }

  /**
   * The local bean container of the calling thread, or null on a thread that has none.
   */
  public static BeanContainer currentContainer() {
    // With no servlet context and no bound container, this returns null instead of calling
    // getContainer.
    if (BaseApplication.getServletContext() == null && WebLocalScope.LOCAL_CONTAINER.get() == null) {
      return null;
    }
    return WebLocalScope.getContainer();
  }

  private static Job unwrap(Job job) {
    // queueAt and queueIn give callers their own job back, not the wrapper.
    return job instanceof ContainerJob ? ((ContainerJob) job).job : job;
  }

  /**
   * Runs the queued job with the bean container current when it was queued.
   */
  private static class ContainerJob extends Job {
    private final Job job;
    private final BeanContainer container;

    private ContainerJob(Job job) {
      this.job = job;
      this.container = currentContainer();
    }

    public String getName() {
      return job.getName();
    }

    public String getGroup() {
      return job.getGroup();
    }

    public boolean isEqualTo(Job other) {
      // Equal only to another wrapper whose inner job is equal by equals.
      return other instanceof ContainerJob && job.equals(((ContainerJob) other).job);
    }

    public int hashCode() {
      return job.hashCode();
    }

    protected void execute() throws Throwable {
      // the queued job sees the processor that runs it (a job may queue itself again)
      if (job.getProcessor() == null) {
        // Only fills in a missing processor; one already set on the job is kept.
        job.setProcessor(getProcessor());
      }
      if (container != null) {
        WebLocalScope.setLocalBeanContainer(container);
      }
      try {
        // Runs the inner job on this thread with its processor's exception handler, or with none
        // when it has no processor.
        job.run(job.getProcessor() == null ? null : job.getProcessor().getExceptionHandler(), Thread.currentThread());
      } finally {
        if (container != null) {
          WebLocalScope.removeLocalBeanContainer();
        }
      }
    }
  }
}
