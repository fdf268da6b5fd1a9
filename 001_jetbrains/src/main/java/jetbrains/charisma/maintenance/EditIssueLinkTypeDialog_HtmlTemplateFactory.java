/*
 * Creates EditIssueLinkTypeDialog_HtmlTemplateComponent instances, either with no arguments or
 * bound to a parent component, a ref name and a template parameter map.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditIssueLinkTypeDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditIssueLinkTypeDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new EditIssueLinkTypeDialog_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }
}
