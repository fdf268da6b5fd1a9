/*
 * Creates Demo dialog components for the template framework. The no-argument create uses the
 * default "Demo" template, and the other passes parent, file name and parameters through with no
 * action controller.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Demo_HtmlTemplateFactory implements ITemplateFactory {
  public Demo_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new Demo_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parentTemplateComponent_p, String templateFileName_p, Map<String, Object> templateParameters_p) {
    return new Demo_HtmlTemplateComponent(parentTemplateComponent_p, templateFileName_p, templateParameters_p);
  }
}
