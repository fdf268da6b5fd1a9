/*
 * Creates MultiBuildFieldSelectorEditorMobile template components, either standalone under the
 * default template name or under a given parent, with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultiBuildFieldSelectorEditorMobile_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultiBuildFieldSelectorEditorMobile_HtmlTemplateComponent(parent, name, params);
  }

}
