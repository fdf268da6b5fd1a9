/*
 * Creates EnumContent_HtmlTemplateComponent instances, either standalone or attached to a parent
 * component under a named field with an options map.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EnumContent_HtmlTemplateFactory implements ITemplateFactory {
  public EnumContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EnumContent_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, its field name and the options straight to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parentComponent, String parentComponentField, Map<String, Object> options) {
    return new EnumContent_HtmlTemplateComponent(parentComponent, parentComponentField, options);
  }
}
