// Stand-in for the entity store library: a job that runs another job (subclasses add what happens around it, e.g. a
// transaction). A prototype decorator makes new decorators of its own kind with newDecoratorJob.
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

public class DecoratorJob extends Job implements Cloneable {
  private Job decorated;

  public DecoratorJob() {
  }

  protected DecoratorJob(JobProcessor processor, Job decorated) {
    this.decorated = decorated;
    setProcessor(processor);
  }

  public static DecoratorJob newDecoratorJob(JobProcessor processor, Job decorated) {
    return new DecoratorJob(processor, decorated);
  }

  /**
   * A copy of this decorator around the job, queued with the priority on the job's processor (or
   * this one's); wasQueued() tells whether the queue took it.
   */
  public DecoratorJob newDecoratorJob(Job decorated, Priority priority) {
    DecoratorJob result;
    try {
      result = (DecoratorJob) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
    result.resetState();
    result.decorated = decorated;
    result.setProcessor(decorated.getProcessor() != null ? decorated.getProcessor() : getProcessor());
    result.queue(priority);
    return result;
  }

  public Job getDecoratedJob() {
    return decorated;
  }

  public String getName() {
    return decorated == null ? super.getName() : decorated.getName();
  }

  public String getGroup() {
    return decorated == null ? super.getGroup() : decorated.getGroup();
  }

  public boolean isEqualTo(Job job) {
    return decorated != null && decorated.equals(((DecoratorJob) job).decorated);
  }

  public int hashCode() {
    return decorated == null ? super.hashCode() : decorated.hashCode();
  }

  protected void execute() throws Throwable {
    try {
      decorated.execute();
    } finally {
      decorated.runFinishedHandlers();
    }
  }
}
