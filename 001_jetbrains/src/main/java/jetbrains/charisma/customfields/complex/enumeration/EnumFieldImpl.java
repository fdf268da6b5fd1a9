/*
 * Persistent-class logic for EnumField entities. run() registers this instance under "EnumField".
 * The static constructor methods look that registered instance up and go through the _constructor
 * chain, which passes the bundle, value name, ordinal and description to LocalizableFieldImpl.
 * createCopy builds a new field in a target bundle and copies the properties of a source field
 * into it.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumFieldImpl extends LocalizableFieldImpl {
  /**
   * The entity type key used both for registration in run() and for every lookup in the static
   * constructors.
   */
  private static String __ENTITY_TYPE__ = "EnumField";

  public EnumFieldImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(int ordinal, String value, Entity parent, String _entityType_) {
    // The variant without a description delegates with a null description.
    Entity entity = _constructor(ordinal, value, null, parent, _entityType_);
    return entity;
  }

  @Override
  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(bundle, _entityType_);
    return entity;
  }

  protected Entity _constructor(int ordinal, String value, String description, Entity parent, String _entityType_) {
    // The parent bundle, value, ordinal and description are handed to the superclass in that
    // order.
    Entity entity = super._constructor(parent, value, ordinal, description, _entityType_);
    return entity;
  }

  @Override
  public Entity createCopy(Entity bundle, Entity entity) {
    // The target is cast to EnumFieldsBundle and a field is created there with no value, ordinal
    // or description. copyProperties then fills it in from the source entity.
    Entity field = constructor(DnqUtils.cast(bundle, "EnumFieldsBundle"));
    ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(field, "LocalizableField")).copyProperties(entity, field);
    return field;
  }

  public static Entity constructor(int ordinal, String value, Entity parent) {
    // Relies on the instance that run() registered under "EnumField".
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ordinal, value, parent, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity bundle) {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor(int ordinal, String value, String description, Entity parent) {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ordinal, value, description, parent, __ENTITY_TYPE__);
  }
}
