/*
 * Renders two localized paragraphs for the WorkflowFailure template: the first takes the failure
 * limit, the second the time of the next reset. Callers create the component, chain the append$
 * setters and then render. renderTemplate reads the fields as they are at that moment. Each
 * argument is HTML-escaped with HtmlStringUtil.html before it is handed to the localizer, which
 * writes straight into the builder context.
 */
package jetbrains.charisma.persistent;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the HTML body of the mail an administrator gets when workflow rules failed too often and
 * were switched off: how many failures are allowed and when the rules come back. Both must be set
 * with the append$ methods before rendering.
 */
public class WorkflowFailure_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stays 0 if append$Limit is never called, and the first message then renders with 0.
   */
  private int limit;
  private String nextReset;

  public WorkflowFailure_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowFailure_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the template name "WorkflowFailure" with no controller and no parent, for rendering the
   * mail body on its own.
   */
  public WorkflowFailure_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkflowFailure", templateParameters);
  }

  public WorkflowFailure_HtmlTemplateComponent append$Limit(int limit) {
    this.limit = limit;
    return this;
  }

  public WorkflowFailure_HtmlTemplateComponent append$NextReset(String nextReset) {
    this.nextReset = nextReset;
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Each paragraph is written as indent, opening tag, localized text, closing tag and newline.
    // The localizer appends into builderContext itself instead of returning a string, so the tags
    // must be appended around that call in this order.
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowFailure.Workflow_rules_failed_more_than_{0}_times_and_are_disabled", builderContext, new Object[]{HtmlStringUtil.html(String.valueOf(limit))});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowFailure.They_will_be_enabled_again_on_{0}", builderContext, new Object[]{HtmlStringUtil.html(nextReset)});
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }
}
