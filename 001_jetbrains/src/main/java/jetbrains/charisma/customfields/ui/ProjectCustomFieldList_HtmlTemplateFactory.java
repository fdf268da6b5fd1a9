/*
 * Factory for ProjectCustomFieldList_HtmlTemplateComponent, producing either a standalone instance
 * or a named child attached to a parent with parameters.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectCustomFieldList_HtmlTemplateFactory implements ITemplateFactory {
  public ProjectCustomFieldList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ProjectCustomFieldList_HtmlTemplateComponent();
  }

  /**
   * The three arguments are passed unchanged to the component's parent/name/parameters
   * constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ProjectCustomFieldList_HtmlTemplateComponent(parent, name, params);
  }
}
