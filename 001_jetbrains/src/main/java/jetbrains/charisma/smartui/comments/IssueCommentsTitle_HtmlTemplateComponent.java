/*
 * Reuses the CommentsTitle2 header for the issue list and changes only its name and one parameter.
 * Before each render it copies the "listView" parameter into "isAttribute", which the inherited
 * rendering reads. All constructors delegate to CommentsTitle2's constructors. The two shortest
 * ones fix the template name to "IssueCommentsTitle".
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * The comments header of an issue in the issue list; the same header as CommentsTitle2, which
 * reads the "issue", "commentsExpanded" and "issueChange" parameters.
 */
public class IssueCommentsTitle_HtmlTemplateComponent extends CommentsTitle2_HtmlTemplateComponent {
  public IssueCommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(parentTemplateComponent, templateName);
  }

  public IssueCommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, templateName, templateParameters);
  }

  public IssueCommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCommentsTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // The controller and parent are passed as null, so this instance stands alone with the given
    // parameters.
    super(null, null, "IssueCommentsTitle", templateParameters);
  }

  public IssueCommentsTitle_HtmlTemplateComponent() {
    // Unlike its siblings, the no-argument form passes an explicit null parameter map to the
    // parent's four-argument constructor.
    super(null, null, "IssueCommentsTitle", null);
  }

  /**
   * In the issue list ("listView") the header is shown as one of the issue's attributes.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    // The value is copied as is. A missing "listView" therefore stores null under "isAttribute",
    // and the step runs again before every render, so later changes to "listView" are picked up.
    getTemplateParameters().put("isAttribute", getTemplateParameters().get("listView"));
  }
}
