/*
 * Produces TopToolbar_HtmlTemplateComponent instances for the template runtime through
 * ITemplateFactory, either with the component's own defaults or attached to a parent component
 * under a given template name and parameter map.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TopToolbar_HtmlTemplateFactory implements ITemplateFactory {
  public TopToolbar_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new TopToolbar_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new TopToolbar_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
