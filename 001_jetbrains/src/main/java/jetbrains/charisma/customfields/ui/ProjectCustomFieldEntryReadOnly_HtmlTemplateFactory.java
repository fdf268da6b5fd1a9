/*
 * Factory that creates the read-only project custom field entry component, either standalone with
 * its default template name or as a named child of a parent.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectCustomFieldEntryReadOnly_HtmlTemplateFactory implements ITemplateFactory {
  public ProjectCustomFieldEntryReadOnly_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, name and parameters straight to the child-form constructor, with no action
   * controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(parent, name, params);
  }
}
