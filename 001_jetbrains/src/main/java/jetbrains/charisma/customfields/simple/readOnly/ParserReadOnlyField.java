/*
 * Reuses ParserStringField's handling of the given field entity and overrides only the reported
 * field type, the "readOnlyFieldType" bean.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import jetbrains.charisma.customfields.simple.string.ParserStringField;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A read-only field in queries: searched like a string field, typed as the read-only field type.
 */
public class ParserReadOnlyField extends ParserStringField {
  public ParserReadOnlyField(Entity field) {
    super(field);
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return (ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType");
  }
}
