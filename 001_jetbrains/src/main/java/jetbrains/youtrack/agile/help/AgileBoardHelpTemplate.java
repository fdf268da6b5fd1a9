/*
 * Renders a static help dialog for the agile board as indented HTML, built on the shared base
 * dialog template. A caller gets a builder from AgileBoardHelpBuilder.create(), may override the
 * two label fields through its setters, then passes it to build(), which runs init to fill in the
 * dialog's CSS class, id, localized title, title CSS and button hiding before handing the builder
 * to the base init. render() gives the base dialog's render a renderable whose only work is
 * doRenderAgileBoardHelp. That method writes an image, a run of term-and-description paragraphs
 * taken from localized messages, and a Close button block. The two label fields are the only state
 * that the builder and the body share.
 */
package jetbrains.youtrack.agile.help;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.BaseDialogTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

/**
 * Each instance is paired with one AgileBoardHelpBuilder. Output is produced only through
 * render(), and only after build() has applied the dialog settings.
 */
public class AgileBoardHelpTemplate extends BaseDialogTemplate {

  /**
   * Resolved from the localizer bean when the instance is constructed, so each new template starts
   * with the localized note text. The builder's noteLabel setter can replace it before rendering.
   * The body writes it twice: in the paragraph after the sprint entry and inside the settings
   * paragraph.
   */
  private String noteLabel = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileBoardHelp.NOTE");
  /**
   * Default text for the backlog term. It is filled on construction like noteLabel and can be
   * replaced through the builder. The body uses it both as the text of the in-page #backlog link
   * and as the bold heading of the backlog paragraph, so one override changes both places.
   */
  private String backlogLabel = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileBoardHelp.Backlog");

  /**
   * Protected, so instances are normally made through AgileBoardHelpBuilder.create(). The field
   * initializers run on construction, so the "localizer" bean must already be available from
   * ServiceLocator whenever a template is created.
   */
  protected AgileBoardHelpTemplate() {

  }

  /**
   * Called from build() with the same builder that holds this template. It fills in the builder's
   * dialog settings, including the title localized at this moment, and only then passes the
   * builder to BaseDialogTemplate.init.
   */
  protected void init(final AgileBoardHelpTemplate.AgileBoardHelpBuilder tb) {
    tb.css("sb-help-dialog").id("helpDialog").
      title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileBoardHelp.Board_Navigator")).titleCss("sb-help-dialog-head").hideButtons(true);
    super.init(tb);
  }

  /**
   * Writes the whole dialog body in one pass, top to bottom. Every element follows the same
   * pattern: appendIndent, the tag, appendNewLine, then increaseIndent for nested content and a
   * matching decreaseIndent before the closing tag. Each pair must stay balanced, or all later
   * output is indented wrongly. For message text the localizer is handed builderContext and its
   * return value is ignored, so the text reaches the output through the context. The two label
   * fields are instead appended directly after HtmlStringUtil.html.
   */
  private void doRenderAgileBoardHelp(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    builderContext.appendIndent();
    // Outer content container. The increaseIndent that follows is matched by the decreaseIndent
    // just before its closing div, after the last paragraph.
    builderContext.append("<div class=\"sb-help-dialog-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The navigator image URI is resolved from a classpath resource path and put through
    // HtmlStringUtil.html before it is placed inside the double-quoted src attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/navigator.png", true)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Term heading pattern, repeated for every paragraph below: a bold span holding the localized
    // term, a non-breaking space on its own line, then the localized description written by the
    // localizer.
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Sprint", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp._-_denotes_a_named_time_frame_during_which_the_team_is_committed_to_delivering_a_certain_number_of_work_items_By_default_YouTrack_uses_Fix_versions_values_as_sprints_When_you_select_a_sprint_all_issues_assigned_to_this_version_appear_on_the_board_according_to_their_respective_states_When_you_create_a_sprint_from_the_board_new_fix_version_value_is_added", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // First use of noteLabel: a red-coloured marker, then a line break, then the first note
    // sentence.
    builderContext.append("<span class=\"red-color\">");
    builderContext.append(HtmlStringUtil.html(noteLabel));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_When_first_opened_for_an_existing_project_the_board_shows_only_issues_that_are_not_assigned_to_any_version_i_e_marked_as_Unscheduled_which_equals_to_No_Fix_versions_in_YouTrack_before_4_0_In_other_words_these_are_the_items_corresponding_to_the", builderContext);

    builderContext.appendIndent();
    // Same-page anchor to #backlog. Its visible text is backlogLabel, the same value later used as
    // the backlog paragraph's heading.
    builderContext.append("<a href=\"#backlog\">");
    builderContext.append(HtmlStringUtil.html(backlogLabel));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_Sprint_time_frames_for_legacy_projects_are_set_by_YouTrack_automatically_so_you_might_want_to_check_and_fix_them_manually_if_needed", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Progress_bar", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp._-_shows_the_relative_distribution_of_tasks_on_the_board_by_states_in_percentage", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Columns", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_correspond_to_the_respective_issue_states_The_set_order_and_color_of_the_states/columns_on_your_board_can_be_configured_in_board", builderContext,
        new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          // Unlike the other message calls, this one passes the localizer an extra closure that
          // appends the settings-icon span to whatever context it is given. So the icon is written
          // when and where the localizer calls invoke, not at a fixed point in this method.
          public void invoke(TemplateBuilderContext _context) {
            _context.append("<span class=\"sb-toolbar-ico sb-settings-ico\"></span>");
          }

        });

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    // The backlog heading comes from the backlogLabel field rather than from a message key, unlike
    // every other bold term in this method.
    builderContext.append(HtmlStringUtil.html(backlogLabel));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_prioritized_list_of_issues_planed_for_either_the_next_sprint_or_release_or_the_whole_project_Technically_any_saved_search_can_be_used_as_a_backlog_By_default_YouTrack_creates_and_uses_a", builderContext);

    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The italic project-backlog name is a localized message like the descriptions around it.
    // Non-breaking spaces are written on either side so it stays separated from the surrounding
    // sentences.
    builderContext.append("<i>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp._<PROJECT_NAME>_Backlog", builderContext);
    builderContext.append("</i>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.saved_search_with_all_unresolved_issues_marked_as_Unscheduled_equals_to_No_fix_version_in_YouTrack_before_4_0", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Swimlane", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_an_issue_type_that_is_used_to_group_tasks_belonging_to_a_feature_or_a_user_story_on_the_board_By_default_issues_of_Feature_type_represent_swimlanes_but_you_can_change_this_at_any_time_in_board_Settings", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Task", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_a_single_work_item_issue_represented_by_a_card_on_the_board_Creating_a_new_task_on_the_board_adds_a_new_issue_with_the_type_Task_only_However_you_can_add_issue_of_other_types_to_the_board_simply_by_dragging_them_from_the_backlog", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Orphan_tasks", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_issues_that_belong_to_the_current_sprint_but_are_not_grouped_under_any_swimlane_They_are_placed_in_a_separate_row_of_the_board_in_the_bottom_by_default_with_respect_to_their_states", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Card", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_visual_representation_of_an_issue_on_the_board_usually_a_Task_containing_the_most_important_issue_fields_A_card_can_be_moved_around_the_board_via_drag-and-drop_or_shortcuts_edited_via_double-click_color-coded_by_field_specified_in_board_Settings_etc", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Estimation", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_a_field_of_Integer_type_that_is_used_to_estimate_tasks_on_the_board_By_default_no_estimation_is_shown_on_the_cards_The_field_to_be_used_for_estimation_can_be_picked_or_created_in_the_board_Settings", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Min/max_Work_in_Progress_WIP", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_minimum_and_maximum_number_of_work_items_per_each_column_on_the_board_By_default_these_limits_are_not_defined_thus_not_visible_until_specified_in_column_settings_under_board_Settings", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.Settings", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_a_number_of_options_that_allow_you_to_customize_project_board_view_and_behavior", builderContext);

    // The settings paragraph carries a second note: after its description come a non-breaking
    // space, a red noteLabel marker and the administrators-only sentence, all inside the same
    // paragraph.
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"red-color\">");
    builderContext.append(HtmlStringUtil.html(noteLabel));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileBoardHelp.-_Available_for_project_administrators_only", builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Closes the content div opened at the top. This decreaseIndent balances the increaseIndent
    // that followed that opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Button area written by the body itself, holding a single Close button whose label is read
    // from the General.Close message at render time. No click handling is attached in this markup.
    builderContext.append("<div class=\"sb-help-dialog-buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button class=\"sb-btn-submit\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Close")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Ends the output with an indented empty line, leaving the context positioned on a fresh line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Public entry point. Instead of writing the body directly, it passes the base dialog render an
   * anonymous IRenderable, so the base class decides when the body is produced and which context
   * it goes into.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      // The body is written into innerContext, the context supplied by the base class, not
      // necessarily the outer builderContext. The base class's second argument is dropped, and the
      // outer callback captured from render() is passed on instead.
      public void render(TemplateBuilderContext innerContext, IRenderable ignored) {
        doRenderAgileBoardHelp(innerContext, callback);
      }

    });
  }

  /**
   * Fluent builder tied to one template, held in the inherited template field. The setters cast
   * that field back to AgileBoardHelpTemplate to reach the private labels, which relies on the
   * constructor having been given such a template, as create() ensures.
   */
  public static class AgileBoardHelpBuilder extends BaseDialogBuilder {

    protected AgileBoardHelpBuilder(final AgileBoardHelpTemplate template) {
      super(template);
    }

    /**
     * Replaces the note text set at construction. To take effect it must be called before render.
     * The value then appears at both note markers in the body.
     */
    public AgileBoardHelpTemplate.AgileBoardHelpBuilder noteLabel(String value) {
      ((AgileBoardHelpTemplate) template).noteLabel = value;
      return this;
    }

    /**
     * Replaces the backlog text set at construction. Both the #backlog link text and the backlog
     * paragraph heading pick up the new value at render time.
     */
    public AgileBoardHelpTemplate.AgileBoardHelpBuilder backlogLabel(String value) {
      ((AgileBoardHelpTemplate) template).backlogLabel = value;
      return this;
    }

    /**
     * Creates a new template together with its builder. Each call gives independent label state,
     * and constructing the template resolves both labels from the localizer straight away.
     */
    public static AgileBoardHelpTemplate.AgileBoardHelpBuilder create() {
      return new AgileBoardHelpBuilder(new AgileBoardHelpTemplate());
    }

  }

  /**
   * Finishes setup: takes the template out of the builder, runs init so the dialog settings are
   * applied, and returns it ready for render(). The builder must be an AgileBoardHelpBuilder whose
   * template is an AgileBoardHelpTemplate, otherwise one of the casts throws ClassCastException.
   * Example: build(AgileBoardHelpBuilder.create().noteLabel(x)) returns a template whose two red
   * note markers show x, while the backlog label keeps its localized default.
   */
  public static AgileBoardHelpTemplate build(final BaseTemplate.Builder b) {
    AgileBoardHelpTemplate result = (AgileBoardHelpTemplate) b.template;
    result.init((AgileBoardHelpTemplate.AgileBoardHelpBuilder) b);
    return result;
  }

}
