/*
 * Factory that builds WelcomeHints components, either as a standalone root or attached under a
 * parent.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WelcomeHints_HtmlTemplateFactory implements ITemplateFactory {
  
  @Override
  public TemplateComponent create() {
    return new WelcomeHints_HtmlTemplateComponent();
  }
  
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new WelcomeHints_HtmlTemplateComponent(parent, name, params);
  }
}
