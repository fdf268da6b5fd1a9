/*
 * Exposes one issue's single enum field value through the generic custom field wrapper, reading
 * and writing it through the base class's field value accessors.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleEnumFieldWrapper extends CustomFieldWrapper<Entity, Entity> {

  public SingleEnumFieldWrapper(Entity issue, Entity customField) {
    super(issue, customField);
  }

  @Override
  public String getPresentation() {
    // An unset value shows the field's 'nullValueText' string; a set value shows the EnumField's
    // own presentation.
    Entity value = getFieldValue();
    return (EntityOperations.equals(value, null) ? (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null) : ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(value, "EnumField")).getPresentation(value));
  }

  @Override
  public Entity getValue() {
    return getFieldValue();
  }

  @Override
  public void setValue(Entity value) {
    setFieldValue(value);
  }
}
