/*
 * Creates the OpenID integration settings page component. The no-argument create gives a
 * standalone component with the default name, while the three-argument form attaches it to a
 * parent and uses refName as its template name.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class OpenIdIntegrationSettings_RootHtmlTemplateFactory implements ITemplateFactory {
  public OpenIdIntegrationSettings_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new OpenIdIntegrationSettings_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new OpenIdIntegrationSettings_RootHtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }
}
