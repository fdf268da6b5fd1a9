/*
 * Maps an OP endpoint URL string to a single OpenIdOpURL entity. getOrCreateOpURL sets any current
 * session aside, then finds or creates the entity in a session of its own, which it commits before
 * restoring the caller's session. getOpURL only looks the URL up in the current session and fails
 * when nothing matches. A static lock plus a second lookup keeps two threads in this JVM from
 * creating the same URL twice.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdOpURLImpl extends BasePersistentClass {

  private static final Object SYNC_OBJECT = new Object();

  public OpenIdOpURLImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("OpenIdOpURL", this);
  }

  /**
   * Sets url whether the entity is new or was passed in as _entity.
   */
  private static Entity constructor(final String url, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("OpenIdOpURL");
    } else {
      entity = _entity;
    }
    PrimitiveAssociationSemantics.set(entity, "url", url, String.class);
    return entity;
  }

  public static Entity getOrCreateOpURL(final String url) {
    TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
    // Suspend and resume only when a caller session exists; with none, the method just runs its
    // own session.
    if (outerSession != null) {
      TransientStoreUtil.suspend(outerSession);
    }
    try {
      TransientStoreSession transactionSession = DnqUtils.beginTransientSession("getOrCreateOpURL_0", false);
      try {
        // Unlocked first lookup, so the common case of a known URL returns without taking the
        // lock.
        Entity foundURL = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdOpURL", new QueryTree.PropertyEqual("url", url)));
        if (!EntityOperations.equals(foundURL, null)) {
          return foundURL;
        }
        synchronized (SYNC_OBJECT) {
          foundURL = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdOpURL", new QueryTree.PropertyEqual("url", url)));
          if (EntityOperations.equals(foundURL, null)) {
            return OpenIdOpURLImpl.constructor(url, null);
          }
          return foundURL;
        }
      } catch (Throwable e) {
        // Any failure aborts the transaction session before the exception leaves the method.
        TransientStoreUtil.abort(e, transactionSession);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(transactionSession);
      }
    } finally {
      if (outerSession != null) {
        DnqUtils.resumeTransientSession(outerSession);
      }
    }
  }

  /**
   * Unlike getOrCreateOpURL this creates nothing: a URL with no stored entity raises
   * IllegalArgumentException.
   */
  public static Entity getOpURL(final String url) {
    Entity foundURL = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdOpURL", new QueryTree.PropertyEqual("url", url)));
    if (EntityOperations.equals(foundURL, null)) {
      throw new IllegalArgumentException("No OpUrl for endpoint " + url + " found in database");
    }
    return foundURL;
  }
}
