/*
 * Creates ReplaceWorkTypeSolution_HtmlTemplateComponent instances, either with the default
 * template name and no parent, or with a given parent, name and parameters forwarded directly to
 * the matching constructor.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReplaceWorkTypeSolution_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ReplaceWorkTypeSolution_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    return new ReplaceWorkTypeSolution_HtmlTemplateComponent(parent, name, templateParameters);
  }
}
