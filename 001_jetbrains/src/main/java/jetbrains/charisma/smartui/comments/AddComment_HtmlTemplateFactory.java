/*
 * Builds AddComment_HtmlTemplateComponent instances for the template runtime, either with no
 * arguments or attached to a parent component under a template name and parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddComment_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new AddComment_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Every call returns a new component, so nothing is cached or shared between calls.
    return new AddComment_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
