/*
 * Keeps one transient session across several units of work. start opens or resumes it, epilog
 * suspends it between units, and handleException records failures. finish clears only the failure
 * flag and keeps the session.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SessionExecutor extends AbstractTransactionExecutor {
  protected TransientStoreSession session = null;
  protected boolean wasEx;

  public SessionExecutor() {
  }

  @Override
  public void start(int timeout) {
    // The first call opens the session. Later calls resume it with the timeout, or do nothing once
    // it has been aborted.
    if (session == null) {
      session = DnqUtils.beginTransientSession("session_executor", null);
    } else if (!session.isAborted()) {
        DnqUtils.resumeTransientSession(session, timeout);
    }
  }

  @Override
  public void handleException(Throwable ex) {
    wasEx = true;
    // Only when the handler returns true is the open session intermediate-aborted and the
    // exception rethrown, wrapped if it is checked. Otherwise the exception is swallowed but still
    // recorded in wasEx.
    if (ExceptionHandlingUtil.handleException(ex)) {
      if (session != null && session.isOpened()) {
        session.intermediateAbort();
      }

      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
  }

  @Override
  public void epilog(TransientStoreSession session) {
    // The field is suspended, not the parameter; the parameter goes only to the parent epilog.
    if (this.session != null && !this.session.isAborted()) {
      TransientStoreUtil.suspend(this.session);
    }
    super.epilog(session);
  }

  @Override
  public void finish() {
    wasEx = false;
  }

  @Override
  public TransientStoreSession getSession() {
    return session;
  }
}
