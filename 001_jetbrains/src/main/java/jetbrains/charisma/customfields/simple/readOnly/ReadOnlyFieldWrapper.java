/*
 * Wraps a read-only field value for one issue. Reads return the stored value as a string, and
 * writes run through ReadOnlyFieldTypeHelper before storing.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class ReadOnlyFieldWrapper extends SimpleCustomFieldWrapper<Object> {
    public ReadOnlyFieldWrapper(IssueContainer i, Entity field, CustomFieldType type) {
        super(i, field, type);
    }

    @Override
    public Object getValue() {
        // Reads return the toString of the stored value, or null when none is stored.
        return java.util.Objects.toString(getFieldValue(), null);
    }

    @Override
    public void setValue(Object value) {
        // The value goes through the same helper conversion that ReadOnlyFieldType.setValues uses,
        // so stored values keep one form.
        setFieldValue(ReadOnlyFieldTypeHelper.toString(value));
    }
}
