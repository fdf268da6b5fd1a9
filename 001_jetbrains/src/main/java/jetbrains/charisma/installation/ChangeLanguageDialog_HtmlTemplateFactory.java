/*
 * Factory for the language-change dialog, returning a new
 * ChangeLanguageDialog_HtmlTemplateComponent either with the default template name and no parent,
 * or under a given parent, name and parameters.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ChangeLanguageDialog_HtmlTemplateFactory implements ITemplateFactory {

  public ChangeLanguageDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ChangeLanguageDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ChangeLanguageDialog_HtmlTemplateComponent(parent, name, params);
  }
}
