/*
 * Builds Buttons_HtmlTemplateComponent instances for the template runtime: the no-argument create
 * gives one named "Buttons" with no parent, and the three-argument form forwards parent, name and
 * parameters unchanged.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Buttons_HtmlTemplateFactory implements ITemplateFactory {
  public Buttons_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Buttons_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Buttons_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
