/*
 * Pluggable editor for a project custom field. A subclass decides through isCompatible whether it
 * handles a project and prototype pair, and builds the data object for the editor. The desktop and
 * mobile editor template names are configured through the setters.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public abstract class CustomFieldEditor {
  private String myEditorTemplateName;
  private String myEditorMobileTemplateName;

  /**
   * CustomFieldEditorManager picks the first editor in its list that returns true here.
   */
  public abstract boolean isCompatible(Entity project, Entity prototype);

  public abstract Object buildDTOData(Entity projectCustomField);

  public CustomFieldEditor() {
  }

  public String getEditorTemplateName() {
    return myEditorTemplateName;
  }

  public void setEditorTemplateName(String value) {
    myEditorTemplateName = value;
  }

  public String getEditorMobileTemplateName() {
    return myEditorMobileTemplateName;
  }

  public void setEditorMobileTemplateName(String value) {
    myEditorMobileTemplateName = value;
  }
}
