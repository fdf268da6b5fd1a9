/*
 * Creates FieldChange_HtmlTemplateComponent instances, either empty or tied to a parent component,
 * with the template name and argument map passed straight to the constructor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FieldChange_HtmlTemplateFactory implements ITemplateFactory {

  public FieldChange_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new FieldChange_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String template, Map<String, Object> args) {
    return new FieldChange_HtmlTemplateComponent(parent, template, args);
  }

}
