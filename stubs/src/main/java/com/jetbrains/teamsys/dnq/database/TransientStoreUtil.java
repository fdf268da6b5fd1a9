// Stand-in for the dnq library: helpers around transient sessions.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransientStoreUtil {
  private static final Log log = LogFactory.getLog(TransientStoreUtil.class);
  private static TransientEntityStore transientEntityStore;
  private static boolean postponeUniqueIndexes;

  public static TransientEntityStore getTransientEntityStore() {
    return transientEntityStore;
  }

  public static void setTransientEntityStore(TransientEntityStore store) {
    transientEntityStore = store;
  }

  public static boolean isPostponeUniqueIndexes() {
    return postponeUniqueIndexes;
  }

  public static void setPostponeUniqueIndexes(boolean postpone) {
    postponeUniqueIndexes = postpone;
  }

  /**
   * A commit that fails (e.g. its constraints) aborts the session, so it does not stay on the thread.
   */
  public static void commit(TransientStoreSession session) {
    if (session != null && session.isOpened()) {
      try {
        session.commit();
      } catch (RuntimeException e) {
        abort(e, session);
        throw e;
      }
    }
  }

  /**
   * Aborts the session after the error; the caller rethrows the error.
   */
  public static void abort(Throwable e, TransientStoreSession session) {
    if (log.isDebugEnabled()) {
      log.debug("Abort session " + (session == null ? null : session.getName()) + " after error", e);
    }
    abort(session);
  }

  public static void abort(TransientStoreSession session) {
    if (session != null && session.isOpened()) {
      session.abort();
    }
  }

  public static void suspend(TransientStoreSession session) {
    if (session != null && session.isOpened()) {
      session.suspend();
    }
  }

  /**
   * The entity as seen by the current session.
   */
  public static Entity reattach(TransientEntity entity) {
    if (entity == null) {
      return null;
    }
    TransientStoreSession session = transientEntityStore == null ? null : transientEntityStore.getThreadSession();
    return session == null ? entity : session.newLocalCopy(entity);
  }
}
