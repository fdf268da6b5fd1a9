/*
 * Supplies OpenIdSettings_HtmlTemplateComponent instances through ITemplateFactory. The
 * no-argument create builds a standalone component, while the three-argument create passes the
 * parent component, template name and parameters on to the matching constructor.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class OpenIdSettings_HtmlTemplateFactory implements ITemplateFactory {

  public OpenIdSettings_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new OpenIdSettings_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new OpenIdSettings_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
