/*
 * Factory handing the template runtime new SelectGroupsDialog components, either standalone under
 * the default template name or embedded in a parent slot.
 */
package jetbrains.charisma.smartadmin.project2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectGroupsDialog_HtmlTemplateFactory implements ITemplateFactory {
  public SelectGroupsDialog_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new SelectGroupsDialog_HtmlTemplateComponent();
  }
  /**
   * Parent, slot name and parameters are forwarded unchanged to the embedded constructor.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String embeddedSlotName, Map<String, Object> initialParameters) {
    return new SelectGroupsDialog_HtmlTemplateComponent(parentTemplateComponent, embeddedSlotName, initialParameters);
  }
}
