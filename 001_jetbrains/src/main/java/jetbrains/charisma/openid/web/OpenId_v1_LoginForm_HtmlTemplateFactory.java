/*
 * Factory that builds OpenId_v1_LoginForm_HtmlTemplateComponent instances, either with no
 * arguments or bound to a given parent component, template name and parameter map, which are
 * passed through unchanged.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class OpenId_v1_LoginForm_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new OpenId_v1_LoginForm_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new OpenId_v1_LoginForm_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
