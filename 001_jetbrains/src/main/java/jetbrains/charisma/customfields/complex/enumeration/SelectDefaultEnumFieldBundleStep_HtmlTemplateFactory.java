/*
 * Creates SelectDefaultEnumFieldBundleStep components for the template runtime, either standalone
 * with the default template name or attached to a parent under a given name with parameters.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectDefaultEnumFieldBundleStep_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectDefaultEnumFieldBundleStep_HtmlTemplateComponent(parent, name, params);
  }

}
