/*
 * Base type for custom fields whose values are `Entity` objects. It builds project-level fields
 * through `EnumProjectCustomFieldImpl` and prototypes tagged with the concrete type's class name.
 * Text conversion returns `null` in both directions.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;

public abstract class EnumCustomFieldType<V> extends CustomFieldType<Entity, V> {

    @Override
    protected Entity createProjectCustomField(Entity project, Entity prototype) {
        return EnumProjectCustomFieldImpl.constructor(project, prototype, null);
    }

    @Override
    protected Entity createPrototype(String name) {
        // `getClass()` gives the runtime subclass, so the prototype records the concrete type
        // rather than this abstract one.
        return CustomFieldPrototypeImpl.constructor(name, this.getClass().getName(), null);
    }

    @Override
    public Object createValueFromString(String textValue) {
        return null;
    }

    @Override
    public String createStringFromValue(Object objValue) {
        return null;
    }
}
