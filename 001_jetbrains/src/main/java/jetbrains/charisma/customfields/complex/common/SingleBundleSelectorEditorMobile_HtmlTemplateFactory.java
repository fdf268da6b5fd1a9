/*
 * Creates SingleBundleSelectorEditorMobile template components, either with the default name and
 * no parent, or under a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SingleBundleSelectorEditorMobile_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SingleBundleSelectorEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleBundleSelectorEditorMobile_HtmlTemplateComponent(parent, name, params);
  }

}
