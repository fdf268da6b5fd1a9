/*
 * Creates the mobile multi-bundle selector component, either standalone with its default template
 * name or under a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultiBundleSelectorEditorMobile_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MultiBundleSelectorEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultiBundleSelectorEditorMobile_HtmlTemplateComponent(parent, name, params);
  }
}
