/*
 * Creates and copies owned-field values in the entity store. A singleton, registered under the
 * OwnedField entity type by run, does the building. The static constructor methods look that
 * singleton up and call the protected _constructor, which links the owner right after the
 * inherited construction. createCopy goes through the same singleton, copies the inherited
 * localizable properties and points the copy at the source's owner.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for a value of an owned-field bundle (e.g. a subsystem) with the user who owns
 * it.
 */
public class OwnedFieldImpl extends LocalizableFieldImpl {
  /**
   * Key under which run registers this instance, and under which constructor and createCopy look
   * it up, so run must have executed before either is used.
   */
  private static String __ENTITY_TYPE__ = "OwnedField";

  public OwnedFieldImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity bundle, String name, int ordinal, Entity owner, String _entityType_) {
    // The owner is not handed to the base construction; the owner link is set on its own
    // afterwards.
    Entity entity = super._constructor(bundle, name, ordinal, null, _entityType_);
    DirectedAssociationSemantics.setToOne(entity, "owner", owner);
    return entity;
  }

  @Override
  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(bundle, _entityType_);
    return entity;
  }

  /**
   * A new value in the target bundle with the properties and owner of this one.
   */
  @Override
  public Entity createCopy(Entity bundle, Entity entity) {
    Entity field = ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(DnqUtils.cast(bundle, "OwnedFieldBundle"), __ENTITY_TYPE__);
    ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(field, "LocalizableField")).copyProperties(entity, field);
    // The copy links to the same owner entity as the source, not to a copy of it, and this happens
    // after the inherited properties are copied.
    DirectedAssociationSemantics.setToOne(field, "owner", AssociationSemantics.getToOne(entity, "owner"));
    return field;
  }

  public static Entity constructor(Entity bundle, String name, int ordinal) {
    // Same as the four-argument form with a null owner.
    return constructor(bundle, name, ordinal, (Entity) null);
  }

  public static Entity constructor(Entity bundle, String name, int ordinal, Entity owner) {
    return ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, owner, __ENTITY_TYPE__);
  }
}
