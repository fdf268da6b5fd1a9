package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.database.TransientStoreSession;

/**
 * Executor that leaves the thread's transient session alone: every session method returns null or
 * does nothing. Unlike AbstractTransactionExecutor, handleException always rethrows, wrapping
 * checked exceptions, and never converts any into a response.
 */
public class InheritTransactionExecutor implements ITransactionExecutor {
  public TransientStoreSession getThreadSession() {
    return null;
  }

  public TransientStoreSession prolog() {
    return null;
  }

  public void epilog(TransientStoreSession session) {
  }

  public void start() {
  }

  public void start(int timeout) {
  }

  public void finish() {
  }

  public void handleException(Throwable ex) {
    if (ex instanceof RuntimeException) {
      throw (RuntimeException) ex;
    } else {
      throw new RuntimeException(ex);
    }
  }

  public TransientStoreSession getSession() {
    return null;
  }
}
