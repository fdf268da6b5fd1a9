/*
 * Persistent-class logic for the "BaseComment" entity type. run registers this instance under the
 * type name, and the static constructor methods look up that registered instance and call
 * _constructor, which creates the entity, runs the disk-space check and stores the creation time
 * and text. The class also answers the framework's per-entity questions: which properties are
 * required and how to describe an incoming "permittedGroup" link that blocks deletion. In addition
 * it supports copying comment fields between entities and the preview flag. getAuthor and getIssue
 * always throw here, either a NullPointerException for a null entity or
 * UnsupportedOperationException otherwise, so any entity type that needs them must override them.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseCommentImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseComment";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String text, String _entityType_) {
    // The one-argument variant stamps the creation time as the current time in milliseconds and
    // delegates to the full variant.
    Entity entity = _constructor(text, Long.valueOf(System.currentTimeMillis()), _entityType_);
    return entity;
  }

  protected Entity _constructor(String text, Long created, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // The license container's disk-space check runs after the entity is created but before any
    // property is written on it.
    checkLicense(entity);
    PrimitiveAssociationSemantics.set(entity, "created", created);
    // Text is stored as a blob through the newline-fixing setter; copy uses the same setter.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "text", text);
    return entity;
  }

  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    String linkName = name;
    // Only "permittedGroup" gets a custom description: it lists the issues of the comments still
    // linking to the group, under the localized "permitted group in" label. Every other link name
    // gets the plain default violation.
    if ("permittedGroup".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutComments(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BaseComment.permitted_group_in", new Object[0]), linkedEntities, hasMore);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * Only "text" can ever be required, and the answer comes from isCommentTextRequired, which is
   * always true here unless a subclass overrides it.
   */
  public boolean isPropertyRequired(String name, Entity entity) {
    if (name.equals("text")) {
      return isCommentTextRequired(entity);
    }
    return false;
  }

  public Entity getAuthor(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Entity getIssue(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isCommentTextRequired(Entity entity) {
    return true;
  }

  /**
   * Copies text, permitted group, created and updated from comment onto entity; author, issue and
   * the preview flag are not copied.
   */
  public void copy(Entity comment, Entity entity) {
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "text", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    DirectedAssociationSemantics.setToOne(entity, "permittedGroup", AssociationSemantics.getToOne(comment, "permittedGroup"));
    PrimitiveAssociationSemantics.set(entity, "created", (Long) PrimitiveAssociationSemantics.get(comment, "created", null));
    PrimitiveAssociationSemantics.set(entity, "updated", (Long) PrimitiveAssociationSemantics.get(comment, "updated", null));
  }

  /**
   * Whether the comment editor shows the preview; unset means off.
   */
  public boolean isPreviewEnabled(Entity entity) {
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(entity, "previewEnabled", Boolean.class, null));
  }

  public void setPreviewEnabled(boolean previewEnabled, Entity entity) {
    // Writes an explicit Boolean, so after any call the property is set and isPreviewEnabled no
    // longer falls back to the unset-means-off default.
    PrimitiveAssociationSemantics.set(entity, "previewEnabled", Boolean.valueOf(previewEnabled), Boolean.class);
  }

  public void checkLicense(Entity entity) {
    // Locks the shared license-checker bean, so threads that lock the same bean run the static
    // disk-space check one at a time.
    synchronized (((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker"))) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
    }
  }

  public static Entity constructor(String text) {
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, __ENTITY_TYPE__);
  }

  public static Entity constructor(String text, Long created) {
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, created, __ENTITY_TYPE__);
  }
}
