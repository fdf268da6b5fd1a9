/*
 * Renders a fixed, localized HTML announcement block of feature highlights into a text builder.
 * The constructors only choose which controller, parent, name and parameters reach the base
 * template component, defaulting the name to EnhancedMailbox. renderTemplate writes markup and
 * localized messages strictly in document order. It pairs each increaseIndent after an opening tag
 * with a decreaseIndent before the matching closing tag, so the output nesting stays consistent.
 * Each localized message is looked up by key through the localizer bean, fetched from the service
 * locator at each use, and handed the same builder.
 */
package jetbrains.youtrack.mailbox.plugin;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class EnhancedMailbox_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child-template form with no action controller; the caller supplies parent, name and
   * parameters. The factory's three-argument create uses this one.
   */
  public EnhancedMailbox_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EnhancedMailbox_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String controlName) {
    super(null, parentTemplateComponent, controlName);
  }

  /**
   * Top-level form that takes an action controller and passes a null parent.
   */
  public EnhancedMailbox_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EnhancedMailbox_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Parameters-only form. Both controller and parent are null and the template name is fixed.
   */
  public EnhancedMailbox_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EnhancedMailbox", templateParameters);
  }

  /**
   * No-argument form used by the factory's create(). It calls the base constructor without a
   * parameter map.
   */
  public EnhancedMailbox_HtmlTemplateComponent() {
    super(null, null, "EnhancedMailbox");
  }

  @Override
  protected void renderTemplate(Map<String, Object> __injectionsMap__, final TBuilderContext builderContext) {

  	// Each element starts with appendIndent at the current depth. The outer new-feature div opened
  	// here is closed only at the very end of the method.
  	builderContext.appendIndent();
  	builderContext.append("<div");
  	builderContext.append(" class=\"new-feature\"");
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	// Depth goes up one level for the outer div's children. The matching decreaseIndent comes just
  	// before the final closing div.
  	builderContext.increaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("<div");
  	builderContext.append(" class=\"new-feature-title\"");
  	// After the tag closes, the localizer is given the builder itself, so the title text is
  	// written in place between the title div's tags without a separate append.
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.Enhanced_Mailbox_integration_and_other_improvements", builderContext, new Object[]{});
  	builderContext.append("</div>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<div");
  	// The first column holds two sections, each a strong heading followed by a paragraph. It is
  	// closed before the workflows section, which therefore sits outside the column but still
  	// inside the outer div.
  	builderContext.append(" class=\"new-feature-col1\"");
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	builderContext.increaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("<strong");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.Enhancements_in_Mailbox_Integration", builderContext, new Object[]{});
  	builderContext.append("</strong>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<p");
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	// Depth rises for the paragraph's contents. The intro message that follows is appended right
  	// after the newline, without a preceding appendIndent.
  	builderContext.increaseIndent();
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.YouTrack_4_2_brings_you_a_couple_of_little_but_very_significant_updates_to_Mailbox_Integration", builderContext, new Object[]{});
  	builderContext.appendIndent();
  	builderContext.append("<ul");
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	// Nested list of two items. Its decreaseIndent comes before the closing ul, and the
  	// paragraph's comes next, so ul and p close in reverse order of opening.
  	builderContext.increaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.Firstly_there_will_be_no_more_endless_quoted_texts_in_comments_created_from_reply_emails_just_the_conversation_plain_and_simple_Hooray", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.Secondly_you_can_now_configure_custom_text_patterns_to_search_for_in_a_message_body_to_automatically_filter_out_messages_and_ignore_them_along_with_auto-replies_while_processing_fetched_emails", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</ul>");
  	builderContext.appendNewLine();
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</p>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<strong");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.Import_work_items_from_RedMine", builderContext, new Object[]{});
  	builderContext.append("</strong>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<p");
  	// This paragraph has no newline or indent change inside it, so its message and closing tag
  	// share one output line.
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.As_promised_YouTrack_4_2_allows_you_to_import_work_items_from_RedMine_Just_use_-t_option_when_running_the_script_from_command-line", builderContext, new Object[]{});
  	builderContext.append("</p>");
  	builderContext.appendNewLine();
  	// Closes the first column and returns to the outer div's depth.
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</div>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	// Appending an empty string between the indent and the newline emits a line of indentation
  	// only, as spacing in the generated text.
  	builderContext.append("");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<strong");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.New_default_workflows", builderContext, new Object[]{});
  	builderContext.append("</strong>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	// This introductory paragraph closes before the list. The seven workflow items therefore
  	// follow as a sibling ul rather than inside the p.
  	builderContext.append("<p");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.We_ve_added_a_bunch_of_new_default_workflows_ready_to_be_used_in_your_projects_such_as", builderContext, new Object[]{});
  	builderContext.append("</p>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<ul");
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	// Indent for the seven list items. Each is built the same way: open li, localized message,
  	// close li, newline.
  	builderContext.increaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.workflow_for_depends_on_link", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.detect_1_in_comments_and_suggest_to_vote_for_the_issue", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.reminder_to_add_attachment_or_screenshot_if_attach_is_mentioned_in_the_comment", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.blacklist_for_spam_filtering", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.be_notified_when_the_depend_on_issue_is_resolved", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.mark_sprint_as_completed_to_prevent_further_changes", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<li");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.Timer_on/off_or_changing_state_In_Progress/Fixed_workflow_for_adding_work_items_automatically", builderContext, new Object[]{});
  	builderContext.append("</li>");
  	builderContext.appendNewLine();
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</ul>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<div");
  	// Footer holding a single link. Its target of _blank makes the browser open it in a new window
  	// or tab.
  	builderContext.append(" class=\"new-feature-more\"");
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	builderContext.increaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("<a");
  	builderContext.append(" href=\"http://www.jetbrains.com/youtrack/whatsnew/\"");
  	builderContext.append(" target=\"_blank\"");
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnhancedMailbox.Learn_more", builderContext, new Object[]{});
  	// The arrow is an HTML entity appended raw, so it renders as a right arrow right after the
  	// link text.
  	builderContext.append("&rarr;");
  	builderContext.append("</a>");
  	builderContext.appendNewLine();
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</div>");
  	builderContext.appendNewLine();
  	// This final decrease balances the one made when the outer div opened. Six increases and six
  	// decreases give a net indent change of zero for the whole method.
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</div>");
  	builderContext.appendNewLine();

  }
}
