/*
 * Writes one fixed paragraph telling the sender they will get email about further changes to the
 * issue. It reads no parameters and owns no children, so both construction forms render the same
 * text.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Tells the sender of a submitted email that they will be notified by email about the issue.
 */
public class NotificationInformation_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form, built by IssueFromEmailSubmitted through its child method.
   */
  public NotificationInformation_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with the default template name "NotificationInformation".
   */
  public NotificationInformation_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "NotificationInformation", templateParameters);
  }

  public NotificationInformation_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "NotificationInformation");
  }

  /**
   * The indent before and the newline after keep the paragraph on its own line, at the parent's
   * indentation.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">You will be notified by email about further changes in this issue.</p>");
    builderContext.appendNewLine();
  }

}
