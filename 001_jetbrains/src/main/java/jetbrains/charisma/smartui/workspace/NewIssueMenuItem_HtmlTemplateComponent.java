/*
 * Renders one anchor with class menu-link whose href is the URI of the "NewIssue" template and
 * whose text is the fixed label "Create Issue". It reads no template parameters and no state, so
 * every instance renders the same markup. The constructors only pass controller, parent, name and
 * parameters through to TemplateComponent.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The "Create Issue" item of the header menu, a link to the new issue page.
 */
public class NewIssueMenuItem_HtmlTemplateComponent extends TemplateComponent {

  public NewIssueMenuItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewIssueMenuItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewIssueMenuItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewIssueMenuItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "NewIssueMenuItem".
   */
  public NewIssueMenuItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewIssueMenuItem", templateParameters);
  }

  public NewIssueMenuItem_HtmlTemplateComponent() {
    super(null, null, "NewIssueMenuItem");
  }

  /**
   * The indent before the anchor and the newline after it keep it aligned with the builder's other
   * output.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<a class=\"menu-link\" href=\"");
    // The URI is built with an empty second argument and is HTML-escaped because it is written
    // inside the href quotes.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("NewIssue", "")));
    builderContext.append("\">Create Issue</a>");
    builderContext.appendNewLine();
  }
}
