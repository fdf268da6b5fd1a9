package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.core.execution.RunnableJob;

import org.quartz.SchedulerConfigException;
import org.quartz.spi.ThreadPool;

/**
 * Teamsys shared thread pool which may be used as a Quartz thread pool.
 */
public class QuartzSharedAsyncProcessorThreadPool implements ThreadPool {
  @Override
  public boolean runInThread(Runnable r) {
    // A null runnable is rejected with false instead of being queued.
    return r != null && QuartzJobProcessor.getInstance().queue(new RunnableJob(r));
  }

  @Override
  public int blockForAvailableThreads() {
    // Always reports one free thread, without checking the shared processor.
    return 1;
  }

  @Override
  public void initialize() throws SchedulerConfigException {
    QuartzJobProcessor.getInstance().start();
  }

  @Override
  public void shutdown(boolean waitForJobsToComplete) {
    // The shared job processor is not stopped here.
  }

  @Override
  public int getPoolSize() {
    return QuartzJobProcessor.getInstance().getThreadCount();
  }
}
