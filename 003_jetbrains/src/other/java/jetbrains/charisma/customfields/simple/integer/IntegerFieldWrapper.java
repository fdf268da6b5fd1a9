/*
 * Gives Integer-typed access to one issue's custom field, casting the stored value on read and
 * passing values through unchanged on write.
 */
package jetbrains.charisma.customfields.simple.integer;

import com.jetbrains.teamsys.database.Entity;

import jetbrains.charisma.plugins.CustomFieldWrapper;

public class IntegerFieldWrapper extends CustomFieldWrapper<Entity, Integer>{
  public IntegerFieldWrapper(final Entity issue, final Entity customField) {
    super(issue, customField);
  }

  @Override
  public Integer getValue() {
    return (Integer) getFieldValue();
  }

  @Override
  public void setValue(Integer value) {
    setFieldValue(value);
  }
}
