/*
 * Settles the transient session only when the work is finished; the overridden prolog, start and
 * epilog here do nothing. finish commits the held session unless a failure was recorded, then
 * aborts it. It then clears its state so the executor can be reused.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

public class PerRequestTransactionExecutor extends SessionExecutor {
  /**
   * The main version's action controller holds the request's transaction; the component joins it
   * (the inherited prolog, start and epilog only throw).
   */
  @Override
  public TransientStoreSession prolog() {
    return null;
  }

  @Override
  public void start(int initTransNum) {
  }

  @Override
  public void epilog(TransientStoreSession session) {
  }

  @Override
  public void finish() {
    try
    {
      // A missing or already aborted session is left alone; only the state reset below runs.
      if (session != null && !session.isAborted()) {
        TransientStoreSession prologSession = this.prolog();
        try
        {
          this.start();
          try
          {
            if (!wasEx) {
              session.commit();
            }
          }
          finally
          {
            TransientStoreUtil.abort(session);
          }
        }
        catch (Throwable _ex_)
        {
          // Failures from start, commit or abort go to the inherited handleException, which may
          // rethrow them.
          this.handleException(_ex_);
        }
        finally
        {
          this.epilog(prologSession);
        }
      }
    }
    finally
    {
      // Runs on every path, so the next request starts with no session and no recorded failure.
      wasEx = false;
      session = null;
    }
  }
}
