package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.core.execution.RunnableJob;

import org.quartz.SchedulerConfigException;
import org.quartz.spi.ThreadPool;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.controller.WebLocalScope;

/**
 * Teamsys shared thread pool which may be used as a Quartz thread pool.
 */
public class QuartzSharedAsyncProcessorThreadPool implements ThreadPool {
  private BeanContainer container;

  @Override
  public boolean runInThread(final Runnable r) {
    // A null runnable is rejected with false instead of being queued.
    return r != null && QuartzJobProcessor.getInstance().queue(new RunnableJob(new Runnable() {
      public void run() {
        // the scheduler's jobs run with the beans of the application that made the scheduler
        if (container != null) {
          WebLocalScope.setLocalBeanContainer(container);
        }
        try {
          r.run();
        } finally {
          if (container != null) {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
    }));
  }

  @Override
  public int blockForAvailableThreads() {
    // Always reports one free thread, without checking the shared processor.
    return 1;
  }

  @Override
  public void initialize() throws SchedulerConfigException {
    container = BeanContainerAwareSingleThreadDelegatingJobProcessor.currentContainer();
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
