/*
 * Supplies VersionsBundles components to the template runtime, either as a root with the default
 * "VersionsBundles" name or as a named child of a parent with the given parameters.
 */
package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VersionsBundles_HtmlTemplateFactory implements ITemplateFactory {
  public VersionsBundles_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new VersionsBundles_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new VersionsBundles_HtmlTemplateComponent(parent, name, params);
  }
}
