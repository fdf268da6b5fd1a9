/*
 * Creates PeriodEditor template components, either standalone under the default template name or
 * attached to a given parent with a name and parameters.
 */
package jetbrains.youtrack.timetracking.periodField;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PeriodEditor_HtmlTemplateFactory implements ITemplateFactory {
  public PeriodEditor_HtmlTemplateFactory()
  {
  }

  public TemplateComponent create()
  {
    return new PeriodEditor_HtmlTemplateComponent();
  }

  /**
   * Uses the parent-based constructor, so the component is created without a template action
   * controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params)
  {
    return new PeriodEditor_HtmlTemplateComponent(parent, name, params);
  }
}
