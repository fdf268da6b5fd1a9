/*
 * Builds FilterParamsCounter_HtmlTemplateComponent instances for the template runtime through the
 * ITemplateFactory interface, with or without parent context.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FilterParamsCounter_HtmlTemplateFactory implements ITemplateFactory {


  public FilterParamsCounter_HtmlTemplateFactory() {
  }

  /**
   * Uses the component's no-argument constructor, so it gets no parent, id or params.
   */
  public TemplateComponent create() {
    return new FilterParamsCounter_HtmlTemplateComponent();
  }

  /**
   * Hands parent, id and params to the component constructor unchanged.
   */
  public TemplateComponent create(TemplateComponent parent, String id, Map<String, Object> params) {
    return new FilterParamsCounter_HtmlTemplateComponent(parent, id, params);
  }
}
