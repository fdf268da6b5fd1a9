/*
 * Creates SelectMatchingQuery_HtmlTemplateComponent instances, either with defaults or with a
 * given parent, template name and parameters passed straight to the matching constructor.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectMatchingQuery_HtmlTemplateFactory implements ITemplateFactory {

  public SelectMatchingQuery_HtmlTemplateFactory() {
  }
  /**
   * Uses the default template name with no parent or parameters.
   */
  public TemplateComponent create() {
    return new SelectMatchingQuery_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, final String name, Map<String, Object> params) {
    return new SelectMatchingQuery_HtmlTemplateComponent(parent, name, params);
  }

}
