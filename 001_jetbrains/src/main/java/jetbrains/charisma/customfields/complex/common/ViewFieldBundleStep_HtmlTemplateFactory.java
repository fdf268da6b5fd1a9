/*
 * Creates ViewFieldBundleStep components, either standalone under the default name
 * "ViewFieldBundleStep" or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewFieldBundleStep_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ViewFieldBundleStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewFieldBundleStep_HtmlTemplateComponent(parent, name, params);
  }
}
