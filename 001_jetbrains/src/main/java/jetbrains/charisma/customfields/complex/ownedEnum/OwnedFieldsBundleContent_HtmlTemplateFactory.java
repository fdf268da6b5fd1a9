/*
 * Lets the template runtime create OwnedFieldsBundleContent components, either as a standalone
 * root or as a named child with parameters.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class OwnedFieldsBundleContent_HtmlTemplateFactory implements ITemplateFactory {

  public OwnedFieldsBundleContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new OwnedFieldsBundleContent_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and parameters straight to the matching component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> params) {
    return new OwnedFieldsBundleContent_HtmlTemplateComponent(parent, templateName, params);
  }
}
