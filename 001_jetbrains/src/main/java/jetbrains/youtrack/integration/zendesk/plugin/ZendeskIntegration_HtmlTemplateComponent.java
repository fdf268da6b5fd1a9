/*
 * Renders a fixed "new feature" announcement block as indented HTML. The block is a div holding a
 * localized title, a localized paragraph, and a link to a help page built from the help base URL.
 * The constructors only forward to TemplateComponent, filling null for an absent controller or
 * parent; the two that take no template name use "ZendeskIntegration". renderTemplate writes
 * straight into the builder context and pairs each increaseIndent with a decreaseIndent, so the
 * closing tags line up with their opening ones.
 */
package jetbrains.youtrack.integration.zendesk.plugin;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ZendeskIntegration_HtmlTemplateComponent extends TemplateComponent {

  public ZendeskIntegration_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ZendeskIntegration_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ZendeskIntegration_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ZendeskIntegration_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ZendeskIntegration_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ZendeskIntegration", templateParameters);
  }

  public ZendeskIntegration_HtmlTemplateComponent() {
    super(null, null, "ZendeskIntegration");
  }

  /**
   * rootMap is not read, so the output depends only on the localizer bean, the help base URL and
   * the indent state of the context.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TBuilderContext context = builderContext;
    context.appendIndent();
    context.append("<div class=\"new-feature\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    // The localizer writes the message into builderContext itself, so the title text lands between
    // this opening tag and the closing tag appended next, with no indent or newline around it.
    context.append("<div class=\"new-feature-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskIntegration.Integration_with_Zendesk", builderContext);
    context.append("</div>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<p>");
    context.appendNewLine();
    context.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskIntegration.As_of_now_you_can_share_Zendesk_tickets_with_YouTrack_When_you_share_a_ticket_a_new_issue_is_created_in_YouTrack_automatically_and_all_the_changes_will_be_further_synchronized_between_Zendesk_and_YouTrack", builderContext);
    context.appendIndent();
    context.append("<a href=\"");
    // The page name is appended to helpBaseUrl, and the whole URL goes through HtmlStringUtil.html
    // before it is placed inside the quoted href attribute.
    context.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Integration+with+Zendesk"));
    context.append("\" target=\"_blank\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskIntegration.Read_more_about_Zendesk_integration", builderContext);
    // "&rarr;" is appended as a raw entity so it renders as an arrow after the link text.
    context.append("&rarr;</a>");
    context.appendNewLine();
    // The first decreaseIndent undoes the increase made after the opening p tag and the second
    // undoes the one made after the outer div, which returns the context to the indent it had on
    // entry.
    context.decreaseIndent();
    context.appendIndent();
    context.append("</p>");
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }
}
