/*
 * Plain bean properties filled through setters. types starts as an empty list, and setTypes
 * replaces the reference, so getTypes returns the very list last set and not a copy.
 */
package jetbrains.charisma.customfields.plugin;

import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.plugins.CustomFieldType;

/**
 * A tab of the custom fields page: its name, the template showing it and the field types whose
 * bundles it edits. Set up in the bean configuration.
 */
public class CustomFieldTypeEditor {
  private String name;
  private String template;
  private List<CustomFieldType> types = new ArrayList<CustomFieldType>();

  public CustomFieldTypeEditor() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public List<CustomFieldType> getTypes() {
    return types;
  }

  public void setTypes(List<CustomFieldType> types) {
    this.types = types;
  }
}
