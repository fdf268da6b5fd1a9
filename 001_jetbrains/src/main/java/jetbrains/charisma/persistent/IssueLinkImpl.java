/*
 * Creates and detaches links between two issues, each link holding a linkType, a source and a
 * target. Creation adds the link to the issueLinks2 lists of the two issues, depending on draft
 * ownership. detach removes it from both lists and marks the link entity historical instead of
 * deleting it.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueLink";

  public IssueLinkImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity linkType, Entity source, Entity target, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // linkType is required; a null value raises the NullPointerException that the static
    // constructor declares.
    if (EntityOperations.equals(linkType, null)) {
      throw new NullPointerException();
    }

    DirectedAssociationSemantics.setToOne(entity, "linkType", linkType);
    DirectedAssociationSemantics.setToOne(entity, "source", source);
    DirectedAssociationSemantics.setToOne(entity, "target", target);

    // The checks are crossed. The source lists the link only when the target has no draft owner,
    // and the target lists it only when the source has none. So a draft on one end keeps the link
    // off the other end's list.
    if (EntityOperations.equals(((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).getDraftOwner(target), null)) {
      DirectedAssociationSemantics.createToMany(source, "issueLinks2", entity);
    }

    if (EntityOperations.equals(((IssueImpl) DnqUtils.getPersistentClassInstance(source, "Issue")).getDraftOwner(source), null)) {
      DirectedAssociationSemantics.createToMany(target, "issueLinks2", entity);
    }

    return entity;
  }

  @Override
  public void destructor(Entity entity) {
    super.destructor(entity);
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
  }

  /**
   * Removes the link from the issueLinks2 lists of both ends and sets historical to true; the link
   * entity itself stays in place.
   */
  public void detach(final Entity entity) {
    DirectedAssociationSemantics.removeToMany(AssociationSemantics.getToOne(entity, "source"), "issueLinks2", entity);
    DirectedAssociationSemantics.removeToMany(AssociationSemantics.getToOne(entity, "target"), "issueLinks2", entity);
    PrimitiveAssociationSemantics.set(entity, "historical", (boolean) true, Boolean.class);
  }

  public static Entity constructor(Entity linkType, Entity source, Entity target) throws NullPointerException {
    return ((IssueLinkImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(linkType, source, target, __ENTITY_TYPE__);
  }
}
