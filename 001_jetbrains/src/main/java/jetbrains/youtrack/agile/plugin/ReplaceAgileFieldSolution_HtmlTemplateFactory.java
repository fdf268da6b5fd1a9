/*
 * Creates ReplaceAgileFieldSolution_HtmlTemplateComponent instances. The no-argument form gives a
 * standalone component under its default name. The other form gives a child bound to a parent, a
 * ref name and template parameters.
 */
package jetbrains.youtrack.agile.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReplaceAgileFieldSolution_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ReplaceAgileFieldSolution_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String fieldRefName, Map<String, Object> templateParameters) {
    return new ReplaceAgileFieldSolution_HtmlTemplateComponent(parent, fieldRefName, templateParameters);
  }
}
