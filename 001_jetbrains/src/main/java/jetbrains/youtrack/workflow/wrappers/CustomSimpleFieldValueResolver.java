/*
 * Reads, writes and checks access to a simple, primitive-typed custom field of an issue, always
 * through one field prototype. The constructor takes the property name from the prototype's id and
 * the value type from the primitive type name of its custom field type. Reads wrap the value
 * stored for the prototype. Writes unwrap the value and must pass the type's canSetValue check.
 * Access uses the prototype's read or write permission name in the issue's project.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

public class CustomSimpleFieldValueResolver extends SimplePropertyValueResolver {
  private Entity prototype;

  public CustomSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity prototype) {
    // The property name is the prototype's id. The type name is the primitive type name mapped
    // from the name of the prototype's custom field type.
    super(iterableWrapperFactory, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), YPrimitiveType.getPrimitiveTypeName(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName()));
    this.prototype = prototype;
  }

  public Object get(Entity entity) {
    final Object value = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(DnqUtils.cast(entity, "Issue"), prototype);
    return wrap(value);
  }

  /**
   * Tests the raw stored value, not the wrapped result of get, so a missing value is detected
   * before any wrapping.
   */
  public boolean has(Entity entity) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(DnqUtils.cast(entity, "Issue"), prototype) != null;
  }

  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    final Entity issue = DnqUtils.cast(entity, "Issue");
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.valueOf(write ? (String) PrimitiveAssociationSemantics.get(prototype, "writePermissionName", String.class, null) : (String) PrimitiveAssociationSemantics.get(prototype, "readPermissionName", String.class, null)), AssociationSemantics.getToOne(issue, "project"), user
    );
  }

  public void set(Entity entity, Object value) {
    value = unwrap(value);
    // The prototype's type decides whether the unwrapped value may be stored on this issue before
    // setValue runs.
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).canSetValue(DnqUtils.cast(entity, "Issue"), prototype, value)) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(DnqUtils.cast(entity, "Issue"), value, prototype);
    } else {
      // A rejected value leaves the issue unchanged and raises an error that carries the
      // prototype's name.
      throw new LocalizedLogicException(new LocalizationObject("CustomSimpleFieldValueResolver.Can_t_set_value_to_custom_field_{0}", new Object[]{PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)}));
    }
  }
}
