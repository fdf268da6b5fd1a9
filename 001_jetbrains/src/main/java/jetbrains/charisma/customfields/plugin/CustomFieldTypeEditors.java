/*
 * Holds the configured tabs in order and maps a field type back to the tab that edits it.
 */
package jetbrains.charisma.customfields.plugin;

import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.plugins.CustomFieldType;

/**
 * The tabs of the custom fields page (bean "customFieldTypesEditor").
 */
public class CustomFieldTypeEditors {
  private List<CustomFieldTypeEditor> editors = new ArrayList<CustomFieldTypeEditor>();

  public CustomFieldTypeEditors() {
  }

  public List<CustomFieldTypeEditor> getEditors() {
    return editors;
  }

  public void setEditors(List<CustomFieldTypeEditor> editors) {
    this.editors = editors;
  }

  /**
   * The name of the tab editing bundles of the type, or null when no tab does.
   */
  public String getTabName(CustomFieldType type) {
    // Editors are checked in list order and the first one whose types contain the type wins, so a
    // type listed under two tabs resolves to the earlier tab. contains compares with equals.
    for (CustomFieldTypeEditor editor : editors) {
      if (editor.getTypes().contains(type)) {
        return editor.getName();
      }
    }
    return null;
  }
}
