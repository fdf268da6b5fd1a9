/*
 * Gives IssueAttachment entities their behavior: creation, the flush-time check, access checks and
 * attachment helpers. Each constructor overload makes the file entity through the base class and
 * then stamps its author and timestamps. A before-flush trigger checks the permitted group and
 * refreshes the update time. Access checks combine authorship, issue readability, group membership
 * and project permissions. Static helpers look up the instance that run registers, then move,
 * copy, filter or rebuild attachments from base64 data.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.persistence.security.OperationImpl;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;

import webr.framework.url.UrlUtil;

public class IssueAttachmentImpl extends PersistentFileImpl {
  /**
   * Type name used both to register this instance and to tag entities created through the static
   * constructors.
   */
  private static String __ENTITY_TYPE__ = "IssueAttachment";

  /**
   * Registers this instance under the type name so that the static methods can find it with
   * getPersistentClassInstance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(final InputStream content, final String name, final String charset, final String mimeType, final String _entityType_) {
    // Each _constructor override lets the base class create the file entity, then calls init to
    // fill in author and timestamps.
    Entity entity = super._constructor(content, name, charset, mimeType, _entityType_);
    init(entity);
    return entity;
  }

  @Override
  protected Entity _constructor(final DiskFileItem diskFileItem, final String _entityType_) {
    Entity entity = super._constructor(diskFileItem, _entityType_);
    init(entity);
    return entity;
  }

  @Override
  protected Entity _constructor(final File file, final String name, final String _entityType_) {
    Entity entity = super._constructor(file, name, _entityType_);
    init(entity);
    return entity;
  }

  /**
   * For the "author" link, the violation carries a localized message that lists the linked
   * attachments. Any other link name gets a plain violation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(final String name) {
    String linkName = name;
    if ("author".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutAttachments(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueAttachment.author_of_attachments_in"), linkedEntities, hasMore);
            }
          });
        }
      };
    }

    return new IncomingLinkViolation(linkName);
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Fires only when permittedGroup changed in this transaction and the new group fails the
    // allowance check.
    if (EntityOperations.hasChanges((TransientEntity) entity, "permittedGroup") && !PermittedGroupUtil.isPermittedGroupAllowed(AssociationSemantics.<Entity>getToOne(entity, "permittedGroup"))) {
      // A removed entity is left out of the exception. A live entity is attached to it.
      throw EntityOperations.isRemoved(entity)
          ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueAttachment.You_can_t_set_permitted_group_to_attachment_due_to_license_restrictions")))
          : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueAttachment.You_can_t_set_permitted_group_to_attachment_due_to_license_restrictions"), (TransientEntity) entity));
    }
    // New entities already got "updated" from init, so only existing ones have it refreshed on
    // each flush.
    if (!(EntityOperations.isNew(entity))) {
      PrimitiveAssociationSemantics.set(entity, "updated", System.currentTimeMillis());
    }
  }

  /**
   * Runs a disk-space check, then sets the author to the current resident and stamps the creation
   * time. "updated" is read back from "created", so both start with the same millisecond value.
   */
  private void init(final Entity entity) {
    // Locking the checker container bean serializes this space check with any other code that
    // locks the same bean.
    synchronized (((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker"))) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
    }
    DirectedAssociationSemantics.setToOne(entity, "author", CurrentUserResidence.getResident());
    PrimitiveAssociationSemantics.set(entity, "created", System.currentTimeMillis());
    PrimitiveAssociationSemantics.set(entity, "updated", (Long) PrimitiveAssociationSemantics.get(entity, "created", null));
  }

  /**
   * Checks run in a fixed order. A null user falls back to the guest, and a null guest denies
   * access. The author is allowed before any other check. An unreadable issue denies access.
   * Otherwise the user must belong to permittedGroup: READ then passes on membership alone, while
   * other operations also need the IssueAttachment permission in the issue's project.
   */
  public boolean isAccessible(final Entity user, final Operation operation, final Entity entity) {
    Entity issue = AssociationSemantics.<Entity>getToOne(entity, "issue");
    Entity currentUser = user;
    if (EntityOperations.equals(currentUser, null)) {
      currentUser = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      if (EntityOperations.equals(currentUser, null)) {
        return false;
      }
    }

    if (EntityOperations.equals(currentUser, AssociationSemantics.<Entity>getToOne(entity, "author"))) {
      return true;
    }
    if (!(EntityOperations.equals(issue, null)) && !(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, currentUser, issue))) {
      return false;
    }

    if (((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(currentUser, "User")).isInGroup(AssociationSemantics.<Entity>getToOne(entity, "permittedGroup"), currentUser)) {
      boolean hasPermission = operation == Operation.READ || ((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(currentUser, "User")).hasPermission("IssueAttachment", operation, AssociationSemantics.<Entity>getToOne(issue, "project"), currentUser);
      return hasPermission;
    }
    return false;
  }

  /**
   * Creates the access code lazily on first request and stores it on the entity. Later calls
   * return the stored value. An empty string counts as missing and is replaced.
   */
  public String getAccessCode(final Entity entity) {
    if (isEmpty((String) PrimitiveAssociationSemantics.get(entity, "accessCode", String.class, null))) {
      PrimitiveAssociationSemantics.set(entity, "accessCode", PasswordGenerator.generate(), String.class);
    }
    return (String) PrimitiveAssociationSemantics.get(entity, "accessCode", String.class, null);
  }

  /**
   * Builds a new attachment from the source's blob, name, charset and MIME type through
   * constructor, which runs init. Size and author are then copied, so the copy keeps the original
   * author rather than the current user. The issue link is left for the caller to set.
   */
  public Entity createCopy(final Entity entity) {
    Entity attach = constructor(PrimitiveAssociationSemantics.getBlob(entity, "content"), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "charset", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "mimeType", String.class, null));
    PrimitiveAssociationSemantics.set(attach, "size", (Comparable) PrimitiveAssociationSemantics.get(entity, "size", Long.class, null), Long.class);
    DirectedAssociationSemantics.setToOne(attach, "author", AssociationSemantics.<Entity>getToOne(entity, "author"));
    return attach;
  }

  /**
   * Clearing stores null rather than false, so the draft property is either true or absent.
   */
  public void setDraft(final boolean isDraft, final Entity entity) {
    if (isDraft) {
      PrimitiveAssociationSemantics.set(entity, "draft", true, Boolean.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "draft", null);
    }
  }

  /**
   * Replaces the content fields from the base64 data, clears metaData and forces the charset to
   * UTF-8.
   */
  public void updateFromBase64(final Base64Attach base64, final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "size", Long.valueOf(base64.getSize()), Long.class);
    PrimitiveAssociationSemantics.set(entity, "mimeType", base64.getMimeType(), String.class);
    PrimitiveAssociationSemantics.setBlob(entity, "content", base64.getContent());
    PrimitiveAssociationSemantics.set(entity, "metaData", null, String.class);
    PrimitiveAssociationSemantics.set(entity, "charset", "UTF-8", String.class);

    // Derives the extension from the MIME type: "image/png" becomes "image.png", and getExtension
    // returns "png". If nothing follows a dot, the result is empty and the old extension stays.
    String newExtension = FilenameUtils.getExtension(((String) PrimitiveAssociationSemantics.get(entity, "mimeType", String.class, null)).replaceAll("/", "."));
    if (newExtension != null && newExtension.length() > 0) {
      PrimitiveAssociationSemantics.set(entity, "extension", newExtension, String.class);
    }
    // Removes the AttachmentThumbnail entities linked to this file when isImage reports it as an
    // image, since the content behind them was just replaced.
    if (isImage(entity)) {
      for (Entity item : Sequence.<Entity>fromIterable(QueryOperations.query(null, "AttachmentThumbnail", new LinkEqual("imageFile", entity)))) {
        EntityOperations.remove(item);
      }
    }
  }

  public String getUrl(final Entity entity) {
    // Adds the "updated" timestamp as a parameter, so the URL string changes whenever the
    // attachment is updated.
    StringBuilder sb = new StringBuilder(UrlUtil.getPersistentFileUrl(entity, null, null, true));
    sb.append("&updated=");
    sb.append((Long) PrimitiveAssociationSemantics.get(entity, "updated", null));
    return sb.toString();
  }

  public static Entity constructor(final InputStream content, final String name, final String charset, final String mimeType) {
    // Fetches the registered instance with no entity and delegates, tagging the new entity with
    // this type.
    return ((IssueAttachmentImpl) DnqUtils.<Entity>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, charset, mimeType, __ENTITY_TYPE__);
  }

  public static Entity constructor(final DiskFileItem diskFileItem) {
    return ((IssueAttachmentImpl) DnqUtils.<Entity>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(diskFileItem, __ENTITY_TYPE__);
  }

  public static Entity constructor(final File file, final String name) {
    return ((IssueAttachmentImpl) DnqUtils.<Entity>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(file, name, __ENTITY_TYPE__);
  }

  /**
   * The shorter checkAccess overloads fill in READ and the current resident, then reach the
   * four-argument form.
   */
  public static boolean checkAccess(final Entity attachment) {
    return IssueAttachmentImpl.checkAccess(attachment, Operation.READ);
  }

  public static boolean checkAccess(final Entity attachment, final Entity user, final Entity operation) {
    return IssueAttachmentImpl.checkAccess(attachment, user, OperationImpl.toOperation(operation));
  }

  public static boolean checkAccess(final Entity attachment, final Operation operation) {
    return IssueAttachmentImpl.checkAccess(attachment, CurrentUserResidence.getResident(), operation);
  }

  public static boolean checkAccess(final Entity attachment, final Entity user, final Operation operation) {
    // Entities that are not IssueAttachment skip the access logic and always pass.
    if (DnqUtils._instanceOf(attachment, "IssueAttachment")) {
      return ((IssueAttachmentImpl) DnqUtils.<Entity>getPersistentClassInstance(attachment, "IssueAttachment")).isAccessible(user, operation, attachment);
    }

    return true;
  }

  public static boolean canCreateAttachment(final Entity issue) {
    return IssueAttachmentImpl.canCreateAttachment(issue, CurrentUserResidence.getResident());
  }

  /**
   * The issue must be readable first. Creation then needs the IssueAttachment CREATE permission in
   * the issue's project.
   */
  public static boolean canCreateAttachment(final Entity issue, final Entity user) {
    if (!(EntityOperations.equals(issue, null)) && !(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, user, issue))) {
      return false;
    }

    return ((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(user, "User")).hasPermission("IssueAttachment", Operation.CREATE, AssociationSemantics.<Entity>getToOne(issue, "project"), user);
  }

  public static Iterable<Entity> applyPermissions(final Iterable<Entity> attachments) {
    return IssueAttachmentImpl.applyPermissions(attachments, Operation.READ);
  }

  public static Iterable<Entity> applyPermissions(final Iterable<Entity> attachments, final Operation operation) {
    return IssueAttachmentImpl.applyPermissions(attachments, CurrentUserResidence.getResident(), operation);
  }

  /**
   * Keeps only the attachments that checkAccess accepts for the given user and operation.
   */
  public static Iterable<Entity> applyPermissions(final Iterable<Entity> attachments, final Entity user, final Operation operation) {
    return Sequence.<Entity>fromIterable(attachments).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return IssueAttachmentImpl.checkAccess(it, user, operation);
      }
    });
  }

  /**
   * For each attachment, removes it from the source's list, adds it to the target's list and
   * repoints its issue link at the target.
   */
  public static void moveAttachments(final Entity source, final Entity target) {
    Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(source, "attachments")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(source, "attachments", it);
        DirectedAssociationSemantics.createToMany(target, "attachments", it);
        DirectedAssociationSemantics.setToOne(it, "issue", target);
      }
    });
  }

  /**
   * Each attachment is duplicated through createCopy and linked to the target, so the source keeps
   * its own attachments.
   */
  public static void copyAttchments(final Entity source, final Entity target) {
    Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(source, "attachments")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        Entity attach = ((IssueAttachmentImpl) DnqUtils.<Entity>getPersistentClassInstance(it, "IssueAttachment")).createCopy(it);
        DirectedAssociationSemantics.createToMany(target, "attachments", attach);
        DirectedAssociationSemantics.setToOne(attach, "issue", target);
      }
    });
  }

  /**
   * Builds the attachment with a fixed UTF-8 charset, then sets its size from the base64 data.
   */
  public static Entity fromBase64(final Base64Attach base64) {
    Entity attachment = constructor(base64.getContent(), base64.getName(), "UTF-8", base64.getMimeType());
    PrimitiveAssociationSemantics.set(attachment, "size", Long.valueOf(base64.getSize()), Long.class);
    return attachment;
  }

  /**
   * Treats null and zero-length strings alike as empty.
   */
  public static boolean isEmpty(final String str) {
    return str == null || str.length() == 0;
  }
}
