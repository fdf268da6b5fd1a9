/*
 * Checks whether the given issue allows the DELETE operation and throws ForbiddenException if it
 * does not. The lookup runs in a transient session, and that session is committed here, or aborted
 * on failure, only when no session was current at entry.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanDeleteIssueSecurityConstraint {
  public static void check(final Entity __issue) {
    boolean hasAccess = false;
    boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tss = DnqUtils.beginTransientSession("check_0");
    try {
      hasAccess = ((IssueImpl) DnqUtils.getPersistentClassInstance(__issue, "Issue")).isAccessible(OperationImpl.DELETE.get(), __issue);
    } catch (Throwable e) { // rollback and rethrow
      if (newTransientSession) {
        TransientStoreUtil.abort(e, tss);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      // Checked throwables and errors are wrapped so that the method still throws only unchecked
      // exceptions.
      throw new RuntimeException(e);
    } finally {
      if (newTransientSession) {
        TransientStoreUtil.commit(tss);
      }
    }

    // The denial is thrown after the finally block, so it never passes through the abort path.
    if (!(hasAccess)) {
      throw new ForbiddenException("You have no access to delete issue.");
    }

  }
}
