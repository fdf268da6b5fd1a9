/*
 * A swimlane row identified by one custom-field value entity, which both getEntity and
 * getEntityLocalId expose. It is inert in board terms: it cannot move to the backlog, isAccessible
 * refuses every operation, it is never resolved, and it has no own estimation. Its title template
 * and presentation text come from the value. Permission checks use the projects found two "parent"
 * levels above the value.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AttributeValueImpl;
import jetbrains.youtrack.agile.sprint.ui.AttributeBasedSwimlaneTitleTemplate;

public class AttributeSwimlaneRow extends SwimlaneRow<Entity> {
  /**
   * Cache for getPresentation; stays null until the first request.
   */
  private String presentation;
  private final Entity prototype;
  private final Entity value;

  public AttributeSwimlaneRow(Board board, Entity prototype, Entity value, boolean hidden) {
    super(board, hidden);
    this.prototype = prototype;
    this.value = value;
  }

  public Entity getValue() {
    return this.value;
  }

  @Override
  public IRenderable getTemplate() {
    // A new title template is built on each call, bound to this row.
    return AttributeBasedSwimlaneTitleTemplate.build(AttributeBasedSwimlaneTitleTemplate.AttributeBasedSwimlaneTitleBuilder.create().swimlane(this));
  }

  @Override
  public boolean hasPermission(Permission permission) {
    // Walks value, parent, parent, projects, and grants the permission if the current user holds
    // it in at least one of those projects.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(permission, AssociationSemantics.getToMany(AssociationSemantics.getToOne(AssociationSemantics.getToOne(this.value, "parent"), "parent"), "projects"), CurrentUserResidence.getResident());
  }

  @Override
  public boolean canBeMovedToBacklog() {
    return false;
  }

  @Override
  public boolean isAccessible(Operation op) {
    return false;
  }

  @Override
  public String getPresentation() {
    // computed lazily on first request
    if (this.presentation == null) {
      // If getRowPresentation returns null, the cache stays empty and the value is computed again
      // on the next call.
      this.presentation = ((AttributeValueImpl) DnqUtils.getPersistentClassInstance(value, "AttributeValue")).getRowPresentation(value);
    }
    return this.presentation;
  }

  @Override
  public boolean isResolved() {
    return false;
  }

  @Override
  public Entity getEntity() {
    return this.value;
  }

  @Override
  public long getEntityLocalId() {
    // This local id is also the id that getSwimlaneById matches and that the hidden-swimlane set
    // contains.
    return this.value.getId().getLocalId();
  }

  @Override
  public Number getOwnEstimationValue() {
    return null;
  }
}
