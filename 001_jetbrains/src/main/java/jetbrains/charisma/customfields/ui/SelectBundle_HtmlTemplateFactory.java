/*
 * Factory that creates SelectBundle dialog components, either standalone with the default template
 * name or attached to a parent with a given template name and parameters.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectBundle_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new SelectBundle_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SelectBundle_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
