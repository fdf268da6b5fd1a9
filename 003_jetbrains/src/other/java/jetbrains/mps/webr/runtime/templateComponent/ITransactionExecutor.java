package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.database.TransientStoreSession;

/**
 * Steps for running work against a transient store session; prolog returns a session that epilog
 * later receives.
 */
public interface ITransactionExecutor {
  TransientStoreSession getThreadSession();

  TransientStoreSession prolog();

  void start();

  void start(int timeout);

  void handleException(Throwable ex);

  void epilog(TransientStoreSession session);

  void finish();

  TransientStoreSession getSession();
}
