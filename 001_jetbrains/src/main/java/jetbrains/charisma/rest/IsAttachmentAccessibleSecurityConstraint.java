/*
 * Throws ForbiddenException when the current user may not perform the operation on an attachment.
 * It also throws when the attachment is reached through an issue it is not linked to. A null
 * attachment passes without any check.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class IsAttachmentAccessibleSecurityConstraint {
  public static void check(@Nullable Entity issue, Entity attachment, Operation operation) {
    if (EntityOperations.equals(attachment, null)) {
      return;
    }
    // The lowercased operation name fills the message; for example, READ yields "to read this
    // attachment".
    if (!((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isAccessible(CurrentUserResidence.getResident(), operation, attachment)) {
      String message = String.format("You don't have permissions to %s this attachment", operation.name().toLowerCase());
      throw new ForbiddenException(message);
    }
    // The issue match runs only when an issue is supplied, comparing it with the attachment's
    // to-one issue link; a null issue skips this step.
    if (!(EntityOperations.equals(issue, null)) && !(EntityOperations.equals(AssociationSemantics.getToOne(attachment, "issue"), issue))) {
      throw new ForbiddenException("You can't access this attachment in context of wrong issue");
    }
  }

}
