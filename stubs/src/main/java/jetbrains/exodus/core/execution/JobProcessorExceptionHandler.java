// Stand-in for the entity store library: told of failures of jobs.
package jetbrains.exodus.core.execution;

public interface JobProcessorExceptionHandler {
  void handle(JobProcessor processor, Job job, Throwable t);
}
