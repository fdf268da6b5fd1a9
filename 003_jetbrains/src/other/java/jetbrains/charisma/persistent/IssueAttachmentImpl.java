/*
 * Creates IssueAttachment entities and decides who may access them. The three constructors take a
 * stream, an uploaded DiskFileItem or a File. Each hands the content to PersistentFileImpl, then
 * records the current user as author and the creation time. The isAccessible overloads chain from
 * the fewest arguments to the most, filling in READ as the operation and the current resident as
 * the user. Each step goes through the instance registered for "IssueAttachment". The static
 * checkAccess and applyPermissions overloads fill in the same defaults. applyPermissions filters a
 * sequence of entities with checkAccess.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.InputStream;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class IssueAttachmentImpl extends PersistentFileImpl {

  @Override
  public void run() {
    // Registration lets the getPersistentClassInstance lookups used below resolve to this object.
    DnqUtils.setPersistentClassInstance("IssueAttachment", this);
  }

  public boolean isAccessible(Entity entity) {
    // Defaults the operation to READ and routes the call through the registered instance rather
    // than calling this one directly.
    return ((IssueAttachmentImpl)DnqUtils.getPersistentClassInstance(entity, "IssueAttachment")).isAccessible(OperationImpl.READ, entity);
  }

  public boolean isAccessible(Entity operation, Entity entity) {
    // The user is the current resident at the time of the call.
    return ((IssueAttachmentImpl)DnqUtils.getPersistentClassInstance(entity, "IssueAttachment")).isAccessible(CurrentUserResidence.getResident(), operation, entity);
  }

  /**
   * The checks run in a fixed order. A null user becomes the guest, and if there is no guest,
   * access is denied. The attachment's author is always allowed. If the attachment has an issue,
   * the user must pass that issue's check for the same operation. Finally the user must be in the
   * permitted group and hold the operation on "Issue". Example: a non-author whose issue check
   * passes but whose group check fails gets false.
   */
  public boolean isAccessible(Entity user, Entity operation, Entity entity) {
    Entity issue = AssociationSemantics.getToOne(entity, "issue");
    if (EntityOperations.equals(user, null)) {
      user = UserService.getGuest();
      if (EntityOperations.equals(user, null)) {
        return false;
      }
    }
    if (!EntityOperations.equals(user, null) && EntityOperations.equals(user, AssociationSemantics.getToOne(entity, "author"))) {
      // The author bypasses the issue, group and permission checks.
      return true;
    }
    // An attachment with no issue skips this check and goes straight to the group test.
    if (!EntityOperations.equals(issue, null) && !((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, user, issue)) {
      return false;
    }
    Entity group = AssociationSemantics.getToOne(entity, "permittedGroup");
    if (((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(group, user)) {
      // Group membership alone is not enough; the user's "Issue" permission for this operation
      // decides.
      return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Issue", operation, user);
    }
    return false;
  }

  public static Entity constructor(InputStream input, String name, String charset, String mimeType, Entity _entity) {
   Entity issueAttachment;
    if(EntityOperations.equals(_entity, null)) {
      issueAttachment = DnqUtils.getCurrentTransientSession().newEntity("IssueAttachment");
    } else {
      issueAttachment = _entity;
    }
    // The file content and metadata come from the stream, name, charset and MIME type. The author
    // and creation time are then stamped on top.
    PersistentFileImpl.constructor(input,name,charset,mimeType,issueAttachment);
    DirectedAssociationSemantics.setToOne(issueAttachment, "author", CurrentUserResidence.getResident());
    PrimitiveAssociationSemantics.set(issueAttachment, "created", Long.valueOf(System.currentTimeMillis()));
    return issueAttachment;
  }

  public static Entity constructor(DiskFileItem diskFileItem, Entity _entity) {
   Entity issueAttachment;
    if(EntityOperations.equals(_entity, null)) {
      issueAttachment = DnqUtils.getCurrentTransientSession().newEntity("IssueAttachment");
    } else {
      issueAttachment = _entity;
    }
    // Builds the file part from an uploaded form item.
    PersistentFileImpl.constructor(diskFileItem,issueAttachment);
    DirectedAssociationSemantics.setToOne(issueAttachment, "author", CurrentUserResidence.getResident());
    PrimitiveAssociationSemantics.set(issueAttachment, "created", Long.valueOf(System.currentTimeMillis()));
    return issueAttachment;
  }

  public static Entity constructor(File file, String originalName, Entity _entity) {
   Entity issueAttachment;
    if(EntityOperations.equals(_entity, null)) {
      issueAttachment = DnqUtils.getCurrentTransientSession().newEntity("IssueAttachment");
    } else {
      issueAttachment = _entity;
    }
    // Builds the file part from a file on disk under its original name.
    PersistentFileImpl.constructor(file,originalName,issueAttachment);
    DirectedAssociationSemantics.setToOne(issueAttachment, "author", CurrentUserResidence.getResident());
    // Each constructor records its creation time with the same step.
    PrimitiveAssociationSemantics.set(issueAttachment, "created", Long.valueOf(System.currentTimeMillis()));
    return issueAttachment;
  }

  public static boolean checkAccess(Entity attachment) {
    return checkAccess(attachment, OperationImpl.READ);
  }

  public static boolean checkAccess(Entity attachment, Entity operation) {
    return checkAccess(attachment, CurrentUserResidence.getResident(), operation);
  }

  public static boolean checkAccess(Entity attachment, Entity user, Entity operation) {
    // Entities that are not IssueAttachments always pass, so mixed collections of files keep their
    // other entries.
    return (DnqUtils._instanceOf(attachment, "IssueAttachment") ? ((IssueAttachmentImpl)DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isAccessible(user, operation, attachment) : true);
  }

  public static Iterable<Entity> applyPermissions(Iterable<Entity> input) {
    return applyPermissions(input, OperationImpl.READ);
  }

  public static Iterable<Entity> applyPermissions(Iterable<Entity> input, Entity operation) {
    // The current resident is read once, when this method is called, not for each element.
    return applyPermissions(input, CurrentUserResidence.getResident(), operation);
  }

  public static Iterable<Entity> applyPermissions(Iterable<Entity> input, final Entity user, final Entity operation) {
    // Each element is kept only if checkAccess accepts it for the fixed user and operation.
    return Sequence.fromIterable(input).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity attachment) {
        return checkAccess(attachment, user, operation);
      }
    });
  }
}
