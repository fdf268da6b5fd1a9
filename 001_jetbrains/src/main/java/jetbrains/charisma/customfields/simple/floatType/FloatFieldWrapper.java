/*
 * Gives a typed Float view of one issue's simple custom field. get and set pass straight to the
 * base field value. String reads go through the float formatter, and string writes are parsed by
 * the project field for this entity.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FloatFieldWrapper extends SimpleCustomFieldWrapper<Float> {

  public FloatFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  public Float getValue() {
    return getFieldValue();
  }

  public void setValue(Float value) {
    setFieldValue(value);
  }

  public String getStringValue() {
    // A null value shows the empty-element text; otherwise 2.50f shows as "2.5".
    return getValue() != null ? ((FloatFieldType) ServiceLocator.getBean("floatFieldType")).getFormatter().format(getValue()) : getEmptyElementText();
  }

  public void setStringValue(String value) {
    // The project custom field parses the text, and the result is cast to Float before it is
    // stored.
    setValue((Float) ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "SimpleProjectCustomField")).createValueFromString(value, field));
  }
}
