package jetbrains.exodus.database.async;

import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

/**
 * Runs the decorated job inside a transient session of the store (committed when the job ends,
 * aborted when it fails). As a prototype bean (property transientEntityStore) it makes such
 * decorators with newDecoratorJob.
 */
public class TransactionalDecoratorJob extends DecoratorJob {
  private TransientEntityStore transientEntityStore;
  private BeanContainer container;

  public TransactionalDecoratorJob() {
  }

  public void setTransientEntityStore(TransientEntityStore transientEntityStore) {
    this.transientEntityStore = transientEntityStore;
  }

  /**
   * Each copy made for a job keeps the beans of the thread that queues it: the job runs on a
   * thread of the store, which has none.
   */
  protected Object clone() throws CloneNotSupportedException {
    TransactionalDecoratorJob copy = (TransactionalDecoratorJob) super.clone();
    copy.container = BaseApplication.getServletContext() == null && WebLocalScope.LOCAL_CONTAINER.get() == null ? null : WebLocalScope.getContainer();
    return copy;
  }

  protected void execute() throws Throwable {
    if (container != null && WebLocalScope.LOCAL_CONTAINER.get() == null) {
      WebLocalScope.setLocalBeanContainer(container);
      try {
        executeInSession();
      } finally {
        WebLocalScope.removeLocalBeanContainer();
      }
    } else {
      executeInSession();
    }
  }

  private void executeInSession() throws Throwable {
    TransientStoreSession outer = transientEntityStore.suspendThreadSession();
    TransientStoreSession session = transientEntityStore.beginSession();
    try {
      super.execute();
      if (session.isOpened()) {
        session.commit();
      }
    } catch (Throwable t) {
      if (session.isOpened()) {
        session.abort();
      }
      throw t;
    } finally {
      transientEntityStore.suspendThreadSession();
      if (outer != null) {
        transientEntityStore.resumeSession(outer);
      }
    }
  }
}
