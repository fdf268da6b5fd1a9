/*
 * Builds ViewDetailsTogller_HtmlTemplateComponent instances, either standalone with the default
 * "ViewDetailsTogller" template name or under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewDetailsTogller_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ViewDetailsTogller_HtmlTemplateComponent();
  }

  /**
   * Uses the constructor that leaves the action controller null.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewDetailsTogller_HtmlTemplateComponent(parent, name, params);
  }
}
