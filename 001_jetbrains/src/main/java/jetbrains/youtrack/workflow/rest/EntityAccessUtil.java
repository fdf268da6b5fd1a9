/*
 * Answers method and field access questions about classes registered by CustomFieldsAccessControl,
 * searching a class and then each of its super classes. Both lookups fetch the
 * "customFieldsAccessControl" bean from ServiceLocator; the injected field is used only by its
 * getter and setter.
 */
package jetbrains.youtrack.workflow.rest;

import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class EntityAccessUtil {

  private CustomFieldsAccessControl myCustomFieldsAccessControl;

  /**
   * Returns the first match, nearest class first; null when the entity type is not registered or
   * no class in the chain has the method.
   */
  public YMethod findMethod(String entityType, String methodName, int parametersCount) {
    final YClazz yClazz = ((CustomFieldsAccessControl)ServiceLocator.getBean("customFieldsAccessControl")).getYClazz(entityType);
    YMethod yMethod = null;

    YClazz cur = yClazz;
    while (cur != null) {
      yMethod = cur.findMethod(methodName, parametersCount);
      if (yMethod != null) {
        break;
      }
      cur = cur.getSuperClass();
    }

    return yMethod;
  }

  public boolean isFieldReadOnly(String entityType, String fieldName) {
    final YClazz yClazz = ((CustomFieldsAccessControl)ServiceLocator.getBean("customFieldsAccessControl")).getYClazz(entityType);
    YField yField = null;

    YClazz cur = yClazz;
    while (cur != null) {
      yField = cur.findField(fieldName);
      if (yField != null) {
        break;
      }
      cur = cur.getSuperClass();
    }

    // An unknown type or missing field counts as read-only, so only a found, writable field yields
    // false.
    return yField == null || yField.isReadOnly();
  }

  public CustomFieldsAccessControl getCustomFieldsAccessControl() {
    return myCustomFieldsAccessControl;
  }

  public void setCustomFieldsAccessControl(CustomFieldsAccessControl value) {
    myCustomFieldsAccessControl = value;
  }
}
