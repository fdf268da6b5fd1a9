/*
 * Stores each OpenID nonce with its OP URL entity and a created time, reports whether that pair
 * was new, and deletes old records. checkAndCreateNonce sets the caller's transient session aside,
 * works in a session of its own and restores the caller's session afterwards. cleanupExpired
 * instead works in the caller's session. The shared static lock makes the second lookup and the
 * creation one step within this JVM.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdNonceImpl extends BasePersistentClass {

  private static final Object SYNC_OBJECT = new Object();

  public OpenIdNonceImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("OpenIdNonce", this);
  }

  private static Entity constructor(Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("OpenIdNonce");
    } else {
      entity = _entity;
    }
    return entity;
  }

  /**
   * Returns true only when no record matched and one was just stored; a repeated nonce for the
   * same opUrl returns false.
   */
  public static boolean checkAndCreateNonce(final Long now, final Entity opUrl, final String nonce) {
    TransientStoreSession storeSession = DnqUtils.getCurrentTransientSession();
    TransientStoreUtil.suspend(storeSession);
    try {
      // Checked before a session is begun: only when none is current does this call abort on
      // failure and commit at the end.
      boolean isNewTransaction = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession transactionSession = DnqUtils.beginTransientSession("checkAndCreateNonce_0");
      try {
        Entity foundNonce = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdNonce", new QueryTree.And(new QueryTree.PropertyEqual("nonce", nonce), new QueryTree.LinkEqual("opUrl", opUrl))));
        if (!EntityOperations.equals(foundNonce, null)) {
          return false;
        }
        // Repeat the lookup under the lock, since another thread may have stored the same pair
        // after the first check; without it both threads could create it and both return true.
        synchronized (SYNC_OBJECT) {
          foundNonce = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdNonce", new QueryTree.And(new QueryTree.PropertyEqual("nonce", nonce), new QueryTree.LinkEqual("opUrl", opUrl))));
          if (EntityOperations.equals(foundNonce, null)) {
            foundNonce = OpenIdNonceImpl.constructor(null);
            PrimitiveAssociationSemantics.set(foundNonce, "created", now, Long.class);
            DirectedAssociationSemantics.setToOne(foundNonce, "opUrl", opUrl);
            PrimitiveAssociationSemantics.set(foundNonce, "nonce", nonce, String.class);
            return true;
          }
          return false;
        }
      } catch (Throwable e) {
        if (isNewTransaction) {
          TransientStoreUtil.abort(e, transactionSession);
        }
        // Runtime exceptions pass through as they are; checked throwables and errors are wrapped.
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        } else {
          throw new RuntimeException(e);
        }
      } finally {
        if (isNewTransaction) {
          TransientStoreUtil.commit(transactionSession);
        }
      }
    } finally {
      DnqUtils.resumeTransientSession(storeSession);
    }

  }

  public static void cleanupExpired(int maxAgeSeconds) {
    // The 1000L keeps the product in long arithmetic; e.g. maxAgeSeconds 600 at a clock of
    // 1,000,000 ms gives a cutoff of 400,000.
    final Long created = System.currentTimeMillis() - maxAgeSeconds * 1000L;
    Sequence.fromIterable(((Iterable<Entity>) new TreeKeepingEntityIterable(null, "OpenIdNonce", new QueryTree.PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(created, Long.class))))).visitAll(new IVisitor<Entity>() {

      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
  }
}
