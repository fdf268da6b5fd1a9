/*
 * Lets the template runtime create EditEnumValueDialog components, either standalone under the
 * default template name or as a named child of a parent with given parameters.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditEnumValueDialog_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new EditEnumValueDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String childName, Map<String, Object> templateParams) {
    return new EditEnumValueDialog_HtmlTemplateComponent(parent, childName, templateParams);
  }

}
