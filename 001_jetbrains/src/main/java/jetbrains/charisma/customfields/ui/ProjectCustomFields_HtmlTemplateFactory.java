/*
 * Builds a new ProjectCustomFields_HtmlTemplateComponent on each call. It can be built either with
 * no arguments or from a parent component, template name and parameter map, which are passed on
 * unchanged.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectCustomFields_HtmlTemplateFactory implements ITemplateFactory {
  public ProjectCustomFields_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ProjectCustomFields_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ProjectCustomFields_HtmlTemplateComponent(parent, name, params);
  }
}
