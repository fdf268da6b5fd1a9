/*
 * Creates NewBundleNameSelector components. The no-argument create uses the component's default
 * template name, and the other create passes the parent, name and parameters through unchanged.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewBundleNameSelector_HtmlTemplateFactory implements ITemplateFactory {
  public NewBundleNameSelector_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NewBundleNameSelector_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NewBundleNameSelector_HtmlTemplateComponent(parent, name, params);
  }
}
