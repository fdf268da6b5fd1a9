/*
 * Supplies the template runtime, through ITemplateFactory, with a new
 * SimilarIssuePanel_HtmlTemplateComponent on each create call.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SimilarIssuePanel_HtmlTemplateFactory implements ITemplateFactory {
  public SimilarIssuePanel_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SimilarIssuePanel_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and params to the component constructor unchanged, so any checks or null
   * handling are left to that constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SimilarIssuePanel_HtmlTemplateComponent(parent, name, params);
  }
}
