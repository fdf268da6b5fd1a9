// Stand-in for the dnq library: runs code in a transient session (the thread's one, or a new one committed at the end).
package jetbrains.teamsys.dnq.runtime.txn;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class _Txn {

  public static void run(final _FunctionTypes._void_P0_E0 f) {
    eval(new _FunctionTypes._return_P0_E0<Object>() {
      public Object invoke() {
        f.invoke();
        return null;
      }
    });
  }

  public static <E extends Throwable> void run(_FunctionTypes._void_P0_E1<E> f) throws E {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session != null) {
      f.invoke();
      return;
    }
    session = DnqUtils.beginTransientSession("_Txn");
    try {
      f.invoke();
    } catch (Throwable e) {
      TransientStoreUtil.abort(e, session);
      throw (E) e;
    } finally {
      TransientStoreUtil.commit(session);
    }
  }

  public static <T> T eval(_FunctionTypes._return_P0_E0<T> f) {
    if (DnqUtils.getCurrentTransientSession() != null) {
      return f.invoke();
    }
    return evalInNewSession(f);
  }

  public static void runNew(final _FunctionTypes._void_P0_E0 f) {
    evalNew(new _FunctionTypes._return_P0_E0<Object>() {
      public Object invoke() {
        f.invoke();
        return null;
      }
    });
  }

  /**
   * Runs in a session of its own; the thread's session is suspended meanwhile.
   */
  public static <T> T evalNew(_FunctionTypes._return_P0_E0<T> f) {
    TransientEntityStore store = (TransientEntityStore) DnqUtils.getTransientStore();
    TransientStoreSession outer = store.getThreadSession() == null ? null : store.suspendThreadSession();
    try {
      return evalInNewSession(f);
    } finally {
      if (outer != null) {
        store.resumeSession(outer);
      }
    }
  }

  private static <T> T evalInNewSession(_FunctionTypes._return_P0_E0<T> f) {
    TransientStoreSession session = DnqUtils.beginTransientSession("_Txn");
    try {
      return f.invoke();
    } catch (RuntimeException e) {
      TransientStoreUtil.abort(e, session);
      throw e;
    } catch (Error e) {
      TransientStoreUtil.abort(e, session);
      throw e;
    } finally {
      TransientStoreUtil.commit(session);
    }
  }
}
