/*
 * Hook run while a project's custom field is replaced by its clone.
 */
package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.entitystore.Entity;

public abstract class CustomFieldReplaceHandler {

  public abstract void processReplace(Entity oldField, Entity newField);

}
