/*
 * Creates PeriodEditorMobile template components, either with no parent and the default template
 * name, or attached to a given parent with a name and parameters.
 */
package jetbrains.youtrack.timetracking.periodField;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PeriodEditorMobile_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PeriodEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PeriodEditorMobile_HtmlTemplateComponent(parent, name, params);
  }
}
