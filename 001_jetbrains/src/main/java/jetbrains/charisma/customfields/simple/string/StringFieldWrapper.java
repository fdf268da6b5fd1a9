/*
 * Reads and writes a string custom field on an issue. An empty value is shown as the field's
 * configured placeholder text. New text is trimmed and then converted by the project custom field
 * before it is stored.
 */
package jetbrains.charisma.customfields.simple.string;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StringFieldWrapper extends SimpleCustomFieldWrapper<String> {
    public StringFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
        super(issue, field, type);
    }

    @Override
    public String getValue() {
        String value = getFieldValue();
        // A null or empty stored value is displayed as the field's nullValueText property instead.
        if (value == null || value.length() <= 0) {
            return ((String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null));
        }
        return value;
    }

    @Override
    public void setValue(String value) {
        // Trimming first turns whitespace-only input such as "  " into "" before the project field
        // converts it for storage.
        String trimmed = trimNullSafe(value);
        setFieldValue((String) ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "SimpleProjectCustomField")).createValueFromString(trimmed, field));
    }

    public static String trimNullSafe(String str) {
        return str == null ? null : str.trim();
    }
}
