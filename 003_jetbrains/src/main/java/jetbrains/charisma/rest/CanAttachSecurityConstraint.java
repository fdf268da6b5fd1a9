package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

/**
 * Throws ForbiddenException unless the current user may attach files to the issue; supplying
 * an author or a creation date also needs application admin rights.
 */
public class CanAttachSecurityConstraint {
  public static void check(final Entity __issue, final String __authorLogin, final Long __created) {
    boolean hasAccess = false;
    // Only a session opened here is committed or aborted; when the caller already has one, the
    // check runs inside it and leaves it open.
    boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tss = (newTransientSession ? DnqUtils.beginTransientSession("check_0") : DnqUtils.getCurrentTransientSession());
    try {
      // Unlike the other constraints, the denials below are thrown inside the try, so they pass
      // through the catch and abort a session opened here before being rethrown.
      // the main version's permissions: attaching is creating an attachment in the issue's project
      hasAccess = IssueAttachmentImpl.canCreateAttachment(__issue);
      if (!(hasAccess)) {
        throw new ForbiddenException("You have no access to attach files. " + ((PermissionImpl) DnqUtils.getPersistentClassInstance(PermissionImpl.UPDATE_ATTACHMENT_ISSUE.get(), "Permission")).getHumanizedName(PermissionImpl.UPDATE_ATTACHMENT_ISSUE.get()) + " permission is required");
      }
      // here we require ADMIN permission to create attachment with given author or creation date 
      if (StringUtils.isNotEmpty(__authorLogin) || DateTimeOperations.compare(__created, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        // Reached when a non-empty author login or a non-null creation date is given; an empty
        // login with no date needs only the attach permission.
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()))) {
          throw new ForbiddenException("You have no access to manual setup of attachment author or creation date. " + ((PermissionImpl) DnqUtils.getPersistentClassInstance(PermissionImpl.ADMIN_APP.get(), "Permission")).getHumanizedName(PermissionImpl.ADMIN_APP.get()) + " is required.");
        }
      }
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

  }
}
