/*
 * Assignee field backed by the single-user field type, whose defaults carry attachBundlePolicy 2
 * and the text "Unassigned"; it has no old values to migrate, so insertMissingValues does nothing.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.customfields.complex.user.UserCustomFieldDefaultsImpl;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueAssigneeSuppliedField extends BaseSuppliedField {
    @Override
    public void insertMissingValues(String oldEntityNameProperty, Iterable<Entity> oldValuesNames) {
    }

    @Override
    protected CustomFieldType getCustomFieldType() {
        // The type is the "singleUserFieldType" bean, which getPrototype uses to create the
        // prototype and to check an existing one.
        return (SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType");
    }

    @Override
    protected Entity createDefaults() {
        // Called only when getPrototype creates or repairs the prototype's defaults.
        Entity defaults = UserCustomFieldDefaultsImpl.constructor();
        PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", Byte.valueOf((byte) 2), Byte.class);
        PrimitiveAssociationSemantics.set(defaults, "nullValueText", getEmptyFieldText(), String.class);
        return defaults;
    }

    public String getEmptyFieldText() {
        return "Unassigned";
    }

    @Override
    protected Entity createProjectFieldFromPrototype(Entity project, Entity prototype) {
        AbstractCustomFieldPrototypeImpl customFieldPrototype = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
        // Only prototypes of a user field type have their defaults adjusted before the project
        // field is created.
        if (customFieldPrototype.getType(prototype) instanceof UserFieldType) {

            Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "UserCustomFieldDefaults");
            // An unset policy reads as 0, so a prototype whose defaults have no policy and no
            // bundle is moved to policy 2, the same value createDefaults writes.
            if (PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0)).byteValue() == 0) {
                if (EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null)) {
                    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", Byte.valueOf((byte) 2), Byte.class);
                }
            }
        }
        // The base class then creates the project field and sets its nullValueText to
        // "Unassigned".
        return super.createProjectFieldFromPrototype(project, prototype);
    }
}
