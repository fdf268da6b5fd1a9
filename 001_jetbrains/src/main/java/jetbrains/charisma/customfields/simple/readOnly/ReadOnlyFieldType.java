/*
 * Defines the "read only" custom field type, which holds string values and is hidden. It uses the
 * ReadOnlyContainer editor on both desktop and mobile. Values written through setValues are
 * collapsed into one string by ReadOnlyFieldTypeHelper. Parser keywords come from
 * ParserReadOnlyField objects built by the installer, and wrappers are ReadOnlyFieldWrapper
 * instances.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import jetbrains.charisma.persistent.IssueContainer;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.simple.common.SimpleComparableCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ReadOnlyFieldType extends SimpleComparableCustomFieldType<String> {
    public ReadOnlyFieldType() {
        setName("read only");
        setEditor("ReadOnlyContainer");
        setEditorMobile("ReadOnlyContainer");
    }

    @Override
    public String createValueFromString(String value) {
        // Parsing is the identity: the text is stored exactly as given, with no trimming or
        // validation.
        return value;
    }


    @Override
    public CustomFieldWrapper getFieldWrapper(IssueContainer i, Entity field) {
        return new ReadOnlyFieldWrapper(i, field, this);
    }

	@Override
	protected CustomFieldKeyWordInstaller createInstaller() {
		return new CustomFieldKeyWordInstaller<ParserReadOnlyField>(this) {
			@Override
			protected ParserReadOnlyField toField(Entity entity) {
				return new ParserReadOnlyField(entity);
			}
		};
	}

	@Override
	public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
        // Several incoming values are merged into a single stored string, not kept as a
        // collection.
        setValue(issue, prototype, ReadOnlyFieldTypeHelper.toString(values));
	}

    @Override
    public Class getValueClass() {
        return Object.class;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean canSetValue(Entity issue, Entity prototype, Object value) {
        // A value passes only if the superclass allows it and one of two conditions holds. Either
        // it is a String, or it is null and the issue's project-level custom field for this
        // prototype has canBeEmpty set to true. For example, null on a field whose canBeEmpty is
        // false is rejected.
        return super.canSetValue(issue, prototype, value)
                && ((value == null && PrimitiveAssociationSemantics.get(
                ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype),
                "canBeEmpty", Boolean.class, null))
                || value instanceof String);
    }
}
