/*
 * Typed Integer view over one simple custom field of an issue. Values are read and written through
 * the superclass field accessors, and in the string forms the empty-element text stands for null.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class IntegerFieldWrapper extends SimpleCustomFieldWrapper<Integer> {
  public IntegerFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  public Integer getValue() {
    return (Integer) getFieldValue();
  }

  public void setValue(Integer value) {
    setFieldValue(value);
  }

  public String getStringValue() {
    // 7 becomes "7", and null becomes the empty-element text.
    return getValue() != null ? String.valueOf(getValue()) : getEmptyElementText();
  }

  public void setStringValue(String value) {
    // Text equal to the empty-element text clears the value. Anything else goes to
    // Integer.valueOf, which throws NumberFormatException for text such as "abc" and for null when
    // the empty-element text is not null.
    if (equalsNullSafe(value, getEmptyElementText())) {
      setValue(null);
    } else {
      setValue(Integer.valueOf(value));
    }
  }

  private static boolean equalsNullSafe(Object obj1, Object obj2) {
    return (obj1 != null) ? obj1.equals(obj2) : obj1 == obj2;
  }
}
