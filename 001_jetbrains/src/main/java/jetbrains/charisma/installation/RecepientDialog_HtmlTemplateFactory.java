/*
 * Builds RecipientDialog_HtmlTemplateComponent instances for callers that hold only an
 * ITemplateFactory, either standalone or nested under a parent template.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RecepientDialog_HtmlTemplateFactory implements ITemplateFactory {
  public RecepientDialog_HtmlTemplateFactory() {}

  public TemplateComponent create() {
    return new RecipientDialog_HtmlTemplateComponent();
  }

  /**
   * Hands the parent, name and parameter map straight to the component constructor, untouched.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new RecipientDialog_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
