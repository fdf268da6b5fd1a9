/*
 * Wraps a custom field on an issue that holds a single user entity, reading and writing it through
 * the inherited field accessors and checking it against the current resident.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.persistent.IssueContainer;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class SingleUserFieldWrapper extends UserFieldWrapper<Entity> {
    public SingleUserFieldWrapper(IssueContainer issue, Entity fieldName, CustomFieldType type) {
        super(issue, fieldName, type);
    }

    /**
     * Returns true when the field's stored entity matches the current resident, compared with
     * EntityOperations.equals rather than ==.
     */
    public boolean containsLoggedUser() {
        return EntityOperations.equals(getFieldValue(), CurrentUserResidence.getResident());
    }

    /**
     * The field holds one Entity, so the value is passed through unchanged with no conversion.
     */
    @Override
    public Entity getValue() {
        return getFieldValue();
    }

    @Override
    public void setValue(Entity value) {
        setFieldValue(value);
    }
}
