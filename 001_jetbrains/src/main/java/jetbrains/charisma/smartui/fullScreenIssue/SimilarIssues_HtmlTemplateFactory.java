/*
 * Supplies SimilarIssues_HtmlTemplateComponent instances through ITemplateFactory. The no-argument
 * create builds a standalone component, and the other passes parent, name and parameters unchanged
 * to the matching constructor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SimilarIssues_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SimilarIssues_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SimilarIssues_HtmlTemplateComponent(parent, name, params);
  }
}
