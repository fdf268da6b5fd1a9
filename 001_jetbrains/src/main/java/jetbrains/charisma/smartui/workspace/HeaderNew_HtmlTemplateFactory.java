/*
 * Supplies the template runtime, through its factory interface, with new
 * HeaderNew_HtmlTemplateComponent instances, either standalone or attached to a parent component.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HeaderNew_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new HeaderNew_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, sub-component id and parameter map straight to the component's constructor,
   * unchanged and unchecked.
   */
  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String subTemplateComponentId, Map<String, Object> templateParameters) {
    return new HeaderNew_HtmlTemplateComponent(parentTemplateComponent, subTemplateComponentId, templateParameters);
  }
}
