// Stand-in for the entity store library: runs queued jobs by priority and time.
package jetbrains.exodus.core.execution;

import java.util.List;
import jetbrains.exodus.core.dataStructures.Priority;

public interface JobProcessor {
  String getName();

  void setName(String name);

  void start();

  void finish();

  boolean isFinished();

  boolean queue(Job job);

  boolean queue(Job job, Priority priority);

  Job queueAt(Job job, long millis);

  Job queueIn(Job job, long millis);

  void waitForJobs(long spinTimeout);

  boolean waitForLatchJob(LatchJob job, long timeout);

  boolean waitForLatchJob(LatchJob job, long timeout, Priority priority);

  boolean isDispatcherThread();

  Job getCurrentJob();

  int pendingJobs();

  int pendingTimedJobs();

  List<Job> getPendingJobs();

  List<Job> getPendingTimedJobs();

  JobProcessorExceptionHandler getExceptionHandler();

  void setExceptionHandler(JobProcessorExceptionHandler handler);
}
