/*
 * Creates SelectEmptyBundleFieldStep components for the template runtime, either standalone with
 * the default template name or under a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectEmptyBundleFieldStep_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SelectEmptyBundleFieldStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectEmptyBundleFieldStep_HtmlTemplateComponent(parent, name, params);
  }
}
