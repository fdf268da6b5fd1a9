// Stand-in for the entity store library: how a delegating processor hands one of its jobs to the thread that runs it.
package jetbrains.exodus.core.execution;

final class WrappedJob extends Job {
  private final Job job;

  WrappedJob(JobProcessor owner, Job job) {
    this.job = job;
    setProcessor(owner);
  }

  static Job unwrap(Job job) {
    return job instanceof WrappedJob ? ((WrappedJob) job).job : job;
  }

  Job getJob() {
    return job;
  }

  public String getName() {
    return job.getName();
  }

  public String getGroup() {
    return job.getGroup();
  }

  public boolean isEqualTo(Job other) {
    return job.equals(((WrappedJob) other).job);
  }

  public int hashCode() {
    return job.hashCode();
  }

  protected void execute() throws Throwable {
    if (getProcessor() instanceof DelegatingJobProcessor) {
      ((DelegatingJobProcessor) getProcessor()).runJob(job);
    } else {
      job.run(getProcessor().getExceptionHandler(), Thread.currentThread());
    }
  }
}
