/*
 * Creates SingleUserSelectorEditorMobile template components for the template runtime. A component
 * is either standalone, with the default template name and no parameters, or placed under a parent
 * with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SingleUserSelectorEditorMobile_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SingleUserSelectorEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SingleUserSelectorEditorMobile_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
