/*
 * A value object with final fields that is handed to editor templates. data is typed Object, but
 * the constructor only ever stores the field entity there.
 */
package jetbrains.charisma.smartui.dto;

import jetbrains.exodus.entitystore.Entity;

/**
 * The editor of a project custom field for one request: the editor template's name and the data
 * it edits, the project field.
 */
public class CustomFieldEditorDTO {
  public final String name;
  public final Object data;

  public CustomFieldEditorDTO(String name, Entity field) {
    this.name = name;
    this.data = field;
  }
}
