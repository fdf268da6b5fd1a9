/*
 * Decorator job that gives the wrapped job its own transient store session and, when the thread
 * lacks one, the bean container captured at construction. execute binds that container, sets aside
 * any session already on the thread, and runs the inner job in a fresh session. Afterwards it
 * restores the set-aside session and unbinds the container.
 */
package jetbrains.exodus.database.async;

import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.controller.WebLocalScope;

/**
 * Runs the decorated job inside a transient session of the store (committed when the job ends,
 * aborted when it fails). As a prototype bean (property transientEntityStore) it makes such
 * decorators with newDecoratorJob.
 */
public class TransactionalDecoratorJob extends DecoratorJob {
  private TransientEntityStore transientEntityStore;
  // The bean container of the program that made this decorator: its copies run their jobs with it,
  // as the job processor's thread has none.
  private final BeanContainer container = BeanContainerAwareSingleThreadDelegatingJobProcessor.currentContainer();

  public TransactionalDecoratorJob() {
  }

  public void setTransientEntityStore(TransientEntityStore transientEntityStore) {
    this.transientEntityStore = transientEntityStore;
  }

  protected void execute() throws Throwable {
    // Binding only when the thread has no container keeps an existing one from being replaced and
    // then removed in finally.
    boolean bind = container != null && BeanContainerAwareSingleThreadDelegatingJobProcessor.currentContainer() == null;
    if (bind) {
      WebLocalScope.setLocalBeanContainer(container);
    }
    // The thread's current session, if any, is detached so the job's work never lands in it.
    TransientStoreSession outer = transientEntityStore.suspendThreadSession();
    TransientStoreSession session = transientEntityStore.beginSession();
    try {
      super.execute();
      // The job may have closed the session itself, so only a still-open session is committed or
      // aborted.
      if (session.isOpened()) {
        session.commit();
      }
    } catch (Throwable t) {
      if (session.isOpened()) {
        session.abort();
      }
      throw t;
    } finally {
      // Detaches the job's session from the thread before the outer one is put back.
      transientEntityStore.suspendThreadSession();
      if (outer != null) {
        transientEntityStore.resumeSession(outer);
      }
      if (bind) {
        WebLocalScope.removeLocalBeanContainer();
      }
    }
  }
}
