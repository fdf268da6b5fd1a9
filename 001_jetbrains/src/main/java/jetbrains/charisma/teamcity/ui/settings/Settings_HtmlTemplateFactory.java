/*
 * Lets the template runtime create the settings component through ITemplateFactory, either as a
 * standalone root or as a named child with a parent and parameters.
 */
package jetbrains.charisma.teamcity.ui.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Settings_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    // A standalone instance gets the default template name "Settings" and no parent.
    return new Settings_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    return new Settings_HtmlTemplateComponent(parentTemplateComponent, name, templateParameters);
  }
}
