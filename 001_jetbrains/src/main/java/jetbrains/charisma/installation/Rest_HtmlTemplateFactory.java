/*
 * Creates Rest_HtmlTemplateComponent instances for the template framework, either standalone under
 * the default "Rest" name or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Rest_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Rest_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String cn, final Map<String, Object> params) {
    return new Rest_HtmlTemplateComponent(parent, cn, params);
  }
}
