/*
 * Builds FloatEditorMobile components for the template runtime, either bare with the default
 * template name or under a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.simple.floatType;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FloatEditorMobile_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new FloatEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new FloatEditorMobile_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
