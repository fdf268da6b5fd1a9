/*
 * Creates EnumValues_HtmlTemplateComponent instances, either standalone or attached to a parent
 * component under a named field with an options map.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EnumValues_HtmlTemplateFactory implements ITemplateFactory {
  public EnumValues_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EnumValues_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentComponent, String parentComponentField, Map<String, Object> options) {
    // Passes the parent, its field name and the options straight to the component constructor.
    return new EnumValues_HtmlTemplateComponent(parentComponent, parentComponentField, options);
  }
}
