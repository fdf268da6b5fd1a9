/*
 * Factory that gives the template framework new WelcomeSearches_HtmlTemplateComponent instances:
 * the no-argument create builds a standalone component, and the three-argument create nests one
 * under a parent with the given reference name and parameter map.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WelcomeSearches_HtmlTemplateFactory implements ITemplateFactory {
  public WelcomeSearches_HtmlTemplateFactory()
  {
  }
  
  public TemplateComponent create() {
    return new WelcomeSearches_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new WelcomeSearches_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }
}
