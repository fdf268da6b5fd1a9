// Stand-in for the entity store library: a job that runs another job's work (used to re-queue a job on another processor).
package jetbrains.exodus.core.execution;

public class DecoratorJob extends Job {
  private final Job decorated;

  protected DecoratorJob(JobProcessor processor, Job decorated) {
    super(processor);
    this.decorated = decorated;
  }

  public static DecoratorJob newDecoratorJob(JobProcessor processor, Job decorated) {
    return new DecoratorJob(processor, decorated);
  }

  public Job getDecoratedJob() {
    return decorated;
  }

  public String getName() {
    return decorated.getName();
  }

  public String getGroup() {
    return decorated.getGroup();
  }

  public boolean isEqualTo(Job job) {
    return decorated.equals(((DecoratorJob) job).decorated);
  }

  public int hashCode() {
    return decorated.hashCode();
  }

  protected void execute() throws Throwable {
    decorated.run(getProcessor() == null ? null : getProcessor().getExceptionHandler(), Thread.currentThread());
  }
}
