// Stand-in for the entity store library: a job that runs a Runnable.
package jetbrains.exodus.core.execution;

public class RunnableJob extends Job {
  private final Runnable runnable;

  public RunnableJob(Runnable runnable) {
    this.runnable = runnable;
  }

  public RunnableJob(JobProcessor processor, Runnable runnable) {
    this.runnable = runnable;
    setProcessor(processor);
    queue();
  }

  public String getName() {
    return "RunnableJob: " + runnable;
  }

  protected void execute() throws Throwable {
    runnable.run();
  }
}
