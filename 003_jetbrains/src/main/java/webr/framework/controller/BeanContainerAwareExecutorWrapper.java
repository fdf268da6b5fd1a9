package webr.framework.controller;

import java.util.concurrent.Executor;

/**
 * Executor that runs tasks on the wrapped executor with the local bean container of the code that
 * submitted them, or, from a thread that has none (a Quartz worker), with the container of the
 * application that made this executor.
 */
public class BeanContainerAwareExecutorWrapper implements Executor {
  private Executor executor;
  private final BeanContainer ownContainer = BeanContainerAwareSingleThreadDelegatingJobProcessor.currentContainer();

  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  public void execute(final Runnable task) {
    final BeanContainer current = BeanContainerAwareSingleThreadDelegatingJobProcessor.currentContainer();
    final BeanContainer container = current != null ? current : ownContainer;
    executor.execute(new Runnable() {
      public void run() {
        if (container != null) {
          WebLocalScope.setLocalBeanContainer(container);
        }
        try {
          task.run();
        } finally {
          if (container != null) {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
    });
  }
}
