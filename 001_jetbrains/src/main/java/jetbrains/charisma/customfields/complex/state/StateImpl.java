/*
 * Creates and copies state entities through a singleton that run registers under the State entity
 * type. The static constructor looks that singleton up and calls the protected _constructor. New
 * states start unresolved. Copies receive the inherited properties first and then the source's
 * resolved flag.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for a value of a states bundle. isResolved marks the states in which an issue
 * counts as resolved.
 */
public class StateImpl extends LocalizableFieldImpl {
  private static String __ENTITY_TYPE__ = "State";

  public StateImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity bundle, String name, int ordinal, String _entityType_) {
    Entity entity = super._constructor(bundle, name, ordinal, null, _entityType_);
    // Every new state is stored explicitly as unresolved rather than left without a value.
    PrimitiveAssociationSemantics.set(entity, "isResolved", Boolean.FALSE, Boolean.class);
    return entity;
  }

  @Override
  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(bundle, _entityType_);
    return entity;
  }

  /**
   * A new state in the target bundle with the properties of this one, resolved or not.
   */
  @Override
  public Entity createCopy(Entity bundle, Entity entity) {
    // Unlike constructor, this two-argument path does not set isResolved itself, so the flag is
    // copied explicitly below.
    Entity state = ((StateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(DnqUtils.cast(bundle, "StatesBundle"), __ENTITY_TYPE__);
    ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(state, "LocalizableField")).copyProperties(entity, state);
    // A source with no stored flag yields false through the default, so the copy always gets an
    // explicit value.
    PrimitiveAssociationSemantics.set(state, "isResolved", (Boolean) PrimitiveAssociationSemantics.get(entity, "isResolved", Boolean.class, Boolean.FALSE), Boolean.class);
    return state;
  }

  public static Entity constructor(Entity bundle, String name, int ordinal) {
    return ((StateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, __ENTITY_TYPE__);
  }
}
