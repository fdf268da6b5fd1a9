/*
 * Executor wrapper that runs each task under the bean container captured when the task was
 * submitted.
 */
package webr.framework.controller;

import java.util.concurrent.Executor;

/**
 * Executor that runs tasks on the wrapped executor with the local bean container of the code that
 * submitted them.
 */
public class BeanContainerAwareExecutorWrapper implements Executor {
  private Executor executor;

  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  public void execute(final Runnable task) {
    // Captured on the submitting thread. When that thread has none, the task runs with whatever
    // the worker thread has.
    final BeanContainer container = BeanContainerAwareSingleThreadDelegatingJobProcessor.currentContainer();
    executor.execute(new Runnable() {
      public void run() {
        if (container != null) {
          WebLocalScope.setLocalBeanContainer(container);
        }
        try {
          task.run();
        } finally {
          // Unbound in finally, so pooled worker threads do not keep the container.
          if (container != null) {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
    });
  }
}
