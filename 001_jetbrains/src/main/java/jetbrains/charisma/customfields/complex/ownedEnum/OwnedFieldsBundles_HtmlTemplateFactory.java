/*
 * Lets the template runtime create OwnedFieldsBundles components, either as a root with the
 * default name or as a named child with parameters.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class OwnedFieldsBundles_HtmlTemplateFactory implements ITemplateFactory {

  public OwnedFieldsBundles_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new OwnedFieldsBundles_HtmlTemplateComponent();
  }

  /**
   * Forwards parent, name and parameters unchanged to the three-argument component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> params) {
    return new OwnedFieldsBundles_HtmlTemplateComponent(parent, templateName, params);
  }
}
