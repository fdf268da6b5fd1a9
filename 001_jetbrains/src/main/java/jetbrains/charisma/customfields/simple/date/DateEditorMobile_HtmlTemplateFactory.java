/*
 * Factory that creates `DateEditorMobile_HtmlTemplateComponent` instances, either standalone under
 * the default name or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.simple.date;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DateEditorMobile_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DateEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parms) {
    return new DateEditorMobile_HtmlTemplateComponent(parent, name, parms);
  }
}
