/*
 * Throws ForbiddenException unless the target user is non-null and its linked profile entity
 * allows READ, as judged by UserProfileImpl. The lookup runs in a transient session, and that
 * session is committed here, or aborted on failure, only when no session was current at entry.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanReadProfileSecurityConstraint {
  public static void check(final Entity __targetUser) {
    boolean hasAccess = false;
    boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tss = DnqUtils.beginTransientSession("check_0");
    try {
      // The null test comes first and && short-circuits, so check(null) never looks up a profile
      // and ends with "You have no rights to read user."
      hasAccess = !(EntityOperations.equals(__targetUser, null)) && ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__targetUser, "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(__targetUser, "profile"));
    } catch (Throwable e) { // rollback and rethrow
      if (newTransientSession) {
        TransientStoreUtil.abort(e, tss);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newTransientSession) {
        TransientStoreUtil.commit(tss);
      }
    }

    // The denial is thrown after the finally block, so it never passes through the abort path.
    if (!(hasAccess)) {
      throw new ForbiddenException("You have no rights to read user.");
    }
  }
}
