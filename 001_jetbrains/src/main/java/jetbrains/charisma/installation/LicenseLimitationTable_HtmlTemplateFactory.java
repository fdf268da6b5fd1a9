/*
 * Supplies the template engine with new LicenseLimitationTable_HtmlTemplateComponent instances.
 * The no-argument create builds one on its own, and the other attaches one to a parent with the
 * given template id and parameters.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LicenseLimitationTable_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new LicenseLimitationTable_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> templateParameters) {
    return new LicenseLimitationTable_HtmlTemplateComponent(parentTemplateComponent, templateId, templateParameters);
  }
}
