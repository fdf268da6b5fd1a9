/*
 * Creates MultiUserSelectorEditorMobile template components, either with the default template name
 * or with a given parent, name and parameter map passed to the matching constructor.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultiUserSelectorEditorMobile_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MultiUserSelectorEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultiUserSelectorEditorMobile_HtmlTemplateComponent(parent, name, params);
  }

}
