/*
 * Renders a static what's-new panel as indented HTML into a TBuilderContext. The panel has a
 * titled section with two images and two link buttons, then several localized feature paragraphs,
 * and ends with a learn-more link. Almost every visible text comes from the localizer bean,
 * fetched from ServiceLocator at each use and handed the builder together with a message key. Keys
 * that contain placeholders get closures that append markup when given the builder. Element ids
 * and cn values are derived from the builder's current template component. The six increaseIndent
 * calls are matched by six decreaseIndent calls, so the indent level ends where it started.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A TemplateComponent whose own behaviour is just renderTemplate. The constructors only choose
 * which of controller, parent, ref path and parameters reach the superclass.
 */
public class YT4_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form: the action controller is passed as null, and the caller's parent, ref path and
   * parameters are kept.
   */
  public YT4_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refPath, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refPath, templateParameters);
  }

  public YT4_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refPath) {
    super(null, parentTemplateComponent, refPath);
  }

  /**
   * Top-level form with an action controller but a null parent component.
   */
  public YT4_HtmlTemplateComponent(TemplateActionController templateActionController, String refPath, Map<String, Object> templateParameters) {
    super(templateActionController, null, refPath, templateParameters);
  }

  public YT4_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refPath, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refPath, templateParameters);
  }

  /**
   * When no ref path is given, the fixed path "YT4" is used with neither controller nor parent.
   * The no-argument form below is what YT4_HtmlTemplateFactory.create() builds.
   */
  public YT4_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "YT4", templateParameters);
  }

  public YT4_HtmlTemplateComponent() {
    super(null, null, "YT4");
  }

  /**
   * Appends the whole panel in document order. $ctxMap is never read, so the output depends only
   * on the localizer's messages, the classpath image URIs and the names derived from the current
   * template component. Most output lines follow the pattern appendIndent, text, appendNewLine.
   */
  protected void renderTemplate(Map<String, Object> $ctxMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature\">");
    builderContext.appendNewLine();
    // Opens one indent level for the outer div's children. It is released by the last
    // decreaseIndent before the final </div>, so an unmatched change anywhere in between shifts
    // every later line.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Agile_Project_Management", builderContext, new Object[]{});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"align-center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img");
    builderContext.append(" src=\"");
    // The classpath resource path is turned into a URI by UrlUtil and passed through
    // HtmlStringUtil.html before it goes inside the quoted src attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/agile.png", true)));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    // cn holds the ref path for the child name "scrum-pic", asked of the component the builder
    // reports as current rather than of this instance.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("scrum-pic"));
    builderContext.append("\"");
    // HtmlComponentUtil appends template-parameter attributes from the builder at this point,
    // between the cn and id attributes.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is the full labeled input name for "scrum-pic", run through builder.checkId under
    // "id" and then HtmlStringUtil.html. The same three steps repeat for kanban-pic, scrum-btn and
    // kanban-btn.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scrum-pic")})));
    builderContext.append("\"");
    builderContext.append(" class=\"noborder\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<img");
    builderContext.append(" src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/kanban.png", true)));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("kanban-pic"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("kanban-pic")})));
    builderContext.append("\"");
    // Apart from its names and source, the kanban image differs from the scrum image only by the
    // extra hidden class.
    builderContext.append(" class=\"noborder hidden\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Both link buttons are written on one output line with no newline or space between the
    // closing and opening anchor tags.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("scrum-btn"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scrum-btn")})));
    builderContext.append("\"");
    // The scrum button starts with the pressed class while the kanban button gets the plain one,
    // pairing with the scrum image being the one without hidden.
    builderContext.append(" class=\"sb-btn-pressed sb-border-left3\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Scrum_Task_Board", builderContext, new Object[]{});
    builderContext.append("</a>");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("kanban-btn"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("kanban-btn")})));
    builderContext.append("\"");
    builderContext.append(" class=\"sb-btn sb-border-right3\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Kanban_Board", builderContext, new Object[]{});
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Releases the level opened for the align-center div, so its closing tag lines up with its
    // opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"new-feature-p\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.If_you_re_a_Scrum_team_plan_visualize_and_manage_your_work_during_a_series_of_sprints_If_you_follow_a_Kanban_process_manage_and_measure_your_work_flow_on_the_board", builderContext, new Object[]{});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"new-feature-p\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Manage_your_backlogs_create_a_number_of_sprints_group_your_tasks_in_swimlanes_move_your_tasks_around_the_board_track_progress_on_the_Burndown_chart_use_the_Cumulative_Flow_chart_to_detect_bottlenecks_and_{more}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a target=\"_blank\" href=\"http://www.jetbrains.com/youtrack/agile_project_management/\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.much_more", builderContext, new Object[]{});
        builderContext.append("&rarr;</a>");
      }
    }});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string after appendIndent leaves a line holding only indentation. These
    // lines act as blank separators between the feature sections.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Notification_templates_subtasks_etc", builderContext, new Object[]{});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature-col1\">");
    builderContext.appendNewLine();
    // Opens the level for new-feature-col1. That div wraps only the notification, subtask and
    // context sections and is closed before the reordering section, which therefore sits directly
    // in the outer div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Custom_notification_templates", builderContext, new Object[]{});
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Customize_email_and_jabber_notifications_{0}_for_your_users_Add_your_own_subject_change_the_language_tailor_the_message_text_and_more_using_{1}_templates", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<br/>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a class=\"new-feature-txt-link\" target=\"_blank\" href=\"http://freemarker.sourceforge.net/\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Freemarker", builderContext, new Object[]{});
        builderContext.append("</a>");
      }
    }});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Subtasks_support", builderContext, new Object[]{});
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // The paragraph body is one level deeper. Each localized line is written with no leading
    // indent, and the appendIndent that follows puts the indentation between that text and its
    // <br/> on the same output line.
    builderContext.increaseIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Now_you_can_create_a_subtask_for_any_issue", builderContext, new Object[]{});
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Just_add_the_parent/subtask_link_to_the_issue", builderContext, new Object[]{});
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.or_drag_an_issue_up_to_the_root", builderContext, new Object[]{});
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.or_subtask_level_on_the_Tree-view_mode_of_the_Issues_List", builderContext, new Object[]{});
    // Returns to the paragraph's own level before its closing tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Global_and_personal_context", builderContext, new Object[]{});
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Choose_any_pinned_saved_search_tag_or_{0}_project_and_work_in_it_until_you_manually_{1}_switch_to_another_context", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<br/>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<br/>");
      }
    }});
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Choose_Everything_as_your_context_to_filter_issues_across_all_projects_Use_the_sidebar_to_pin_and_unpin_projects_tags_and_saved_searches", builderContext, new Object[]{});
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Pairs with the increase for new-feature-col1, so the </div> below closes that column and not
    // the outer panel.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Custom_reordering_of_issues", builderContext, new Object[]{});
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Simply_drag_issues_up_and_down_in_the_Issues_List_to_reorder_in_custom_order_any_list_of_issues_including_search_results_or_saved_searches_Keep_your_custom_order_by_saving_the_search", builderContext, new Object[]{});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.SSL_key_management", builderContext, new Object[]{});
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Wherever_a_client_certificate_is_needed_for_TeamCity_Mailbox_LDAP_or_SMTP_connection_you_can_associate_your_client_keys_and_trusted_certificates_with_connection_settings", builderContext, new Object[]{});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Workflow_compliance", builderContext, new Object[]{});
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("YT4.Now_YouTrack_checks_whether_project_fields_and_their_values_match_those_used_in_the_workflow_If_a_mismatch_is_detected_it_suggests_quick-fixes_to_add_a_field_or_missing_value_right_in_place", builderContext, new Object[]{});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The learn-more block gets its own indent level, released just before its </div>.
    builderContext.append("<div class=\"new-feature-more\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a target=\"_blank\" href=\"http://www.jetbrains.com/youtrack/whatsnew/\">");
    // Unlike the other texts, this one is fetched as a plain string with localizedMsg and passed
    // through HtmlStringUtil.html before being appended. The localizer never receives the builder
    // here.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("YT4.Learn_more", new Object[]{})));
    builderContext.append("&rarr;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Pairs with the first increase, returning the indent to the caller's level before the outer
    // </div>.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
