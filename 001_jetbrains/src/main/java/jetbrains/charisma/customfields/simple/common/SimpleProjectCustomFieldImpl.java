/*
 * Defines the project-level custom field for simple single-value fields. `run` registers this
 * instance under the type name "SimpleProjectCustomField", and the static `constructor` finds it
 * by that same name before building the entity. A string is turned into a value by the prototype's
 * type, unless the string matches the field's `nullValueText`. Simple fields report no defaults.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SimpleProjectCustomFieldImpl extends ProjectCustomFieldImpl {

  /**
   * Serves as both the lookup key for the registered instance and the entity type given to
   * `_constructor`.
   */
  private static String __ENTITY_TYPE__ = "SimpleProjectCustomField";

  public SimpleProjectCustomFieldImpl() {
    super();
  }

  @Override
  public void run() {
    // Uses the same key that `constructor` later passes to `getPersistentClassInstance`.
    DnqUtils.setPersistentClassInstance("SimpleProjectCustomField", this);
  }

  protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
    Entity e = super._constructor(project, prototype, _entityType_);

    return e;
  }

  @Override
  public Object createValueFromString(final String value, final Entity entity) {
    // Matching uses `equalsNullSafe`, so a null input matches an unset `nullValueText`. For
    // example, with `nullValueText` "None", the input "None" yields null and never reaches the
    // prototype's type.
    if (equalsNullSafe(value, PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null))) {
      return null;
    }
    // The prototype entity is read twice: once to find its registered implementation, and once as
    // the argument to `getType`.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")).createValueFromString(value);
  }

  @Override
  public boolean canCreateValueFromString(final String value, final Entity entity) {
    // This counts as creatable only when parsing yields a non-null value, so the `nullValueText`
    // string itself reports false.
    return createValueFromString(value, entity) != null;
  }

  @Override
  public boolean isSimple(Entity projectCustomField) {
    return true;
  }

  public Object getDefaultValue(Entity projectCustomField) {
    return null;

  }

  @Override
  public Iterable<Object> getDefaultValues(Entity projectCustomField) {
    return Sequence.fromIterable(Collections.emptyList());

  }

  public static Entity constructor(Entity project, Entity prototype) {
    return ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }

  private static boolean equalsNullSafe(Object object, Object object2) {
    // When `object` is null, this is true only if `object2` is also null.
    return object != null ? object.equals(object2) : object == object2;
  }

}
