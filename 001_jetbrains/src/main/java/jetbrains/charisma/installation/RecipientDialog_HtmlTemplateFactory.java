/*
 * Creates RecipientDialog components. The no-argument create returns a root dialog under its
 * default template name, while the three-argument form attaches one to a parent with the given
 * name and parameters.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RecipientDialog_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new RecipientDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new RecipientDialog_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
