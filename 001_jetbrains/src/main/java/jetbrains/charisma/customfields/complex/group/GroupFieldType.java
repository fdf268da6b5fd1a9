/*
 * Base type for custom fields whose values are user-group entities. It builds group project fields
 * and the parser field for them, orders groups by name, and removes the Issue association named by
 * a prototype's id. Neither string conversion is supported: both methods return null.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class GroupFieldType<T> extends CustomFieldType<Entity, T> {
  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return GroupProjectCustomFieldImpl.constructor(project, prototype);
  }

  protected AloneCustomField createAloneCustomField() {
    return new ParserAloneGroupField(this);
  }

  public T createValueFromString(String value) {
    return null;
  }

  public String createStringFromValue(Iterable<Entity> value) {
    return null;
  }

  /**
   * Sorts ascending on the group name as a plain Comparable, so case matters here, unlike compare
   * below; the localized all-users group name is passed as the fallback argument for the name
   * property.
   */
  public Iterable<Object> sortValues(Iterable<Object> values) {
    return Sequence.fromIterable(values).sort(new ISelector<Object, Comparable<?>>() {
      public Comparable<?> select(Object it) {
        return PrimitiveAssociationSemantics.get((Entity) DnqUtils.cast(it, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    }, true);
  }

  @Override
  public int compare(Object val1, Object val2) {
    String name1 = PrimitiveAssociationSemantics.get((Entity) DnqUtils.cast(val1, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
    String name2 = PrimitiveAssociationSemantics.get((Entity) DnqUtils.cast(val2, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
    // Ignores case, so groups named "Dev" and "dev" compare as 0.
    return name1.compareToIgnoreCase(name2);
  }

  public String getValueType() {
    return "UserGroup";
  }

  /**
   * Removes from the model metadata the Issue association whose name is the prototype's id.
   */
  public void unregisterAssocation(Entity prototype) {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }
}
