/*
 * Lets the template runtime create SelectDefaultOwnedFieldBundleStep components, either as a root
 * with the default template name or as a named child with parameters.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectDefaultOwnedFieldBundleStep_HtmlTemplateFactory implements ITemplateFactory {

  public SelectDefaultOwnedFieldBundleStep_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent();
  }

  /**
   * Passes parent, template name and parameters straight to the matching three-argument component
   * constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> params) {
    return new SelectDefaultOwnedFieldBundleStep_HtmlTemplateComponent(parent, templateName, params);
  }
}
