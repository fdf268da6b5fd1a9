/*
 * Creates ViewBundlePanel components, either standalone under the default template name or
 * attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewBundlePanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ViewBundlePanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewBundlePanel_HtmlTemplateComponent(parent, name, params);
  }
}
