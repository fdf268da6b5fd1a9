/*
 * Base executor that suspends the thread's transient store session in prolog and resumes it in
 * epilog, around the work a subclass runs between the two calls. start(int) is left to subclasses.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class AbstractTransactionExecutor implements ITransactionExecutor {

  public AbstractTransactionExecutor() {
  }

  public TransientStoreSession getThreadSession() {
    return DnqUtils.getCurrentTransientSession();
  }

  public TransientStoreSession prolog() {
    TransientStoreSession storeSession = getThreadSession();
    TransientStoreUtil.suspend(storeSession);
    return storeSession;
  }

  /**
   * Without a timeout argument, start passes 0.
   */
  public void start() {
    this.start(0);
  }

  /**
   * Exceptions that ExceptionHandlingUtil has already turned into a response are swallowed. All
   * others are rethrown, with checked ones wrapped.
   */
  public void handleException(Throwable ex) {
    if (!(ExceptionHandlingUtil.handleException(ex))) {
      return;
    }
    if (ex instanceof RuntimeException) {
      throw (RuntimeException) ex;
    } else {
      throw new RuntimeException(ex);
    }
  }

  public void epilog(TransientStoreSession session) {
    // A null or aborted session is not resumed.
    if (session != null && !(session.isAborted())) {
      DnqUtils.resumeTransientSession(session);
    }
  }

  public void finish() {
  }

  public TransientStoreSession getSession() {
    return null;
  }
}
