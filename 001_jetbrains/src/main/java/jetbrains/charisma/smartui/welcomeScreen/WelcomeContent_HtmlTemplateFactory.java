/*
 * Creates welcome content components, either as a standalone root named "WelcomeContent" or as a
 * child under a given parent, ref name and parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WelcomeContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new WelcomeContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new WelcomeContent_HtmlTemplateComponent(parent, refName, params);
  }
}
