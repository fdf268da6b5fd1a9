// Stand-in for the entity store library: callback run for a job (e.g. when it has finished).
package jetbrains.exodus.core.execution;

public abstract class JobHandler {
  public abstract void handle(Job job);
}
