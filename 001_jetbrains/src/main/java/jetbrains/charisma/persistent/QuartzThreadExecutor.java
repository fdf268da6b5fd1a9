/*
 * Lazily built Quartz SimpleThreadPool used as an executor. execute captures the caller's bean
 * container, installs it on the worker thread for the task and removes it afterwards.
 */
package jetbrains.charisma.persistent;

import org.quartz.SchedulerConfigException;
import org.quartz.simpl.SimpleThreadPool;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

/**
 * Runs short background tasks on a small pool of Quartz worker threads. The pool starts on first
 * use; a task waits until a worker is free.
 */
public class QuartzThreadExecutor {
  /**
   * The default pool size is 2 workers. A change takes effect only before the first execute,
   * because that call builds the pool.
   */
  private int threadCount = 2;
  private SimpleThreadPool pool;

  public QuartzThreadExecutor() {
  }

  public void setThreadCount(int threadCount) {
    this.threadCount = threadCount;
  }

  /**
   * The lock ensures only one pool is ever built, even when first calls come from several threads.
   */
  private synchronized SimpleThreadPool getPool() {
    if (pool == null) {
      SimpleThreadPool p = new SimpleThreadPool(threadCount, Thread.NORM_PRIORITY);
      p.setThreadNamePrefix("QuartzThreadExecutor");
      // Daemon workers do not keep the JVM alive at shutdown.
      p.setMakeThreadsDaemons(true);
      try {
        p.initialize();
      } catch (SchedulerConfigException e) {
        throw new IllegalStateException(e);
      }
      pool = p;
    }
    return pool;
  }

  public void execute(final Runnable task) {
    // the task runs with the caller's beans, as the pool's threads have none
    final BeanContainer container = WebLocalScope.getContainer();
    // runInThread returns false once the pool is shut down, and that is turned into an exception
    // here.
    if (!(getPool().runInThread(new Runnable() {
      public void run() {
        WebLocalScope.setLocalBeanContainer(container);
        try {
          task.run();
        } finally {
          // Workers are reused, so the container is removed even when the task throws; otherwise
          // the next task would see it.
          WebLocalScope.removeLocalBeanContainer();
        }
      }
    }))) {
      throw new IllegalStateException("Background executor is shut down");
    }
  }

}
