/*
 * Renders the Time Tracking feature announcement as indented HTML. The output is a titled block
 * with a screenshot, then a column with sections on logging work and on estimation, then sections
 * on totals for parent issues and on time reports. renderTemplate writes straight into the
 * TBuilderContext it is given and takes every visible text from the localizer bean by message key,
 * so the markup is fixed while the wording follows the locale. The constructors only pass
 * controller, parent, name and parameters on to TemplateComponent; the factory uses two of them.
 */
package jetbrains.youtrack.timetracking.plugin;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FeatureTimeTracking_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take a name render under that name. The variants without a name use
   * FeatureTimeTracking, and those without a controller or parent pass null for it.
   */
  public FeatureTimeTracking_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureTimeTracking_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FeatureTimeTracking_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureTimeTracking_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureTimeTracking_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "FeatureTimeTracking", templateParameters);
  }

  public FeatureTimeTracking_HtmlTemplateComponent() {
    super(null, null, "FeatureTimeTracking");
  }

  /**
   * Writes the whole block in one pass and never reads rootMap. Each opening tag that raises the
   * indent has a matching decreaseIndent before its closing tag, so nested lines come out one
   * level deeper and later output returns to the starting level. Removing either half of a pair
   * shifts every following line.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      // The outer new-feature div wraps everything this method writes.
      builderContext.append("<div class=\"new-feature\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"new-feature-title\">");
          // The localizer writes the localized title into the builder itself, between the literal
          // tags, with no arguments.
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Time_Tracking", builderContext, new Object[]{});
          builderContext.append("</div>");
          builderContext.appendNewLine();
          {
            builderContext.appendIndent();
            builderContext.append("<p>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<img class=\"noborder\" src=\"");
              // The screenshot URL is resolved from the classpath resource demo/timeTracking.png
              // and passed through HtmlStringUtil.html before it goes inside the quoted src
              // attribute.
              builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/timeTracking.png", true)));
              builderContext.append("\"/>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</p>");
            builderContext.appendNewLine();
          }
          {
            builderContext.appendIndent();
            // This column holds only the first two sections. The sections written after it closes
            // still sit inside the outer div.
            builderContext.append("<div class=\"new-feature-col1\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              {
                builderContext.appendIndent();
                builderContext.append("<strong>");
                ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Log_your_work_time", builderContext, new Object[]{});
                builderContext.append("</strong>");
                builderContext.appendNewLine();
                {
                  builderContext.appendIndent();
                  builderContext.append("<p>");
                  // The message gets four arguments: the work command text passed through
                  // HtmlStringUtil.html, then three callbacks. Each callback writes a monospace
                  // span with a black bottom border into the builder it receives. The spans hold
                  // the work command, a sample duration and a localized sample description, in
                  // that order.
                  ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Add_work_items_indicating_your_progress_on_an_issue_either_in_its_specific_Time_Tracking_tab_or_using_the_work_command_For_example_use_the_command_{work}_{2h30m}_{fixing_the_problem}_to_log", builderContext, new Object[]{HtmlStringUtil.html(PredefinedField.WORK.getCommand()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    public void invoke(TBuilderContext builderContext) {
                      builderContext.append("<span class=\"mono-space\" style=\"border-bottom: 2px solid #000\">");
                      builderContext.append(HtmlStringUtil.html(PredefinedField.WORK.getCommand()));
                      builderContext.append("</span>");
                    }
                  }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    // Builds the sample duration from literals and the localized hour and minute
                    // suffixes; with suffixes h and m it writes 2h30m. These are the same suffix
                    // keys PeriodFormattersHolder builds its parser from.
                    public void invoke(TBuilderContext builderContext) {
                      builderContext.append("<span class=\"mono-space\" style=\"border-bottom: 2px solid #000\">");
                      builderContext.append("2");
                      builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.h", new Object[]{})));
                      builderContext.append("30");
                      builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.m", new Object[]{})));
                      builderContext.append("</span>");
                    }
                  }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    public void invoke(TBuilderContext builderContext) {
                      builderContext.append("<span class=\"mono-space\" style=\"border-bottom: 2px solid #000\">");
                      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.fixing_the_problem", builderContext, new Object[]{});
                      builderContext.append("</span>");
                    }
                  }});
                  builderContext.append("</p>");
                  builderContext.appendNewLine();
                }
              }
              {
                builderContext.appendIndent();
                // The empty append between indent and newline emits an indented blank line before
                // the next heading. The same pattern separates the later headings.
                builderContext.append("");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<strong>");
                ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Estimation_and_Time_Spent", builderContext, new Object[]{});
                builderContext.append("</strong>");
                builderContext.appendNewLine();
                {
                  builderContext.appendIndent();
                  builderContext.append("<p>");
                  ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Estimate_the_time_to_get_the_issue_done_and_track_the_actual_time_spent_as_you_work_on_it_Check_your_progress_at_a_glance_just_take_look_at_the_Estimation_field_with_the_visual_indicator_of_the_time_left_to_complete_the_work", builderContext, new Object[]{});
                  builderContext.append("</p>");
                  builderContext.appendNewLine();
                }
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          // This heading and the next one follow the column's closing tag, so they are not inside
          // new-feature-col1.
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<strong>");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Total_time_summarised_for_a_feature", builderContext, new Object[]{});
          builderContext.append("</strong>");
          builderContext.appendNewLine();
          {
            builderContext.appendIndent();
            builderContext.append("<p>");
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.YouTrack_summarises_the_total_Estimate_and_Time_Spent_for_a_feature_or_any_parent_issue_including_all_its_sub-tasks_so_you_can_easily_check_the_overall_progress", builderContext, new Object[]{});
            builderContext.append("</p>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<strong>");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Time_Reports", builderContext, new Object[]{});
          builderContext.append("</strong>");
          builderContext.appendNewLine();
          {
            builderContext.appendIndent();
            builderContext.append("<p>");
            // A single callback renders the example query. It writes a grey-underlined localized
            // in keyword and a colon, then the literal JBC. It then writes # with a localized
            // Resolved and - with a localized Bug, each value underlined in black.
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Create_a_time_report_to_track_the_total_time_spent_working_on_specific_subsystem_iteration_project_For_example_use_{example}_query_to_create_a_time_report", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<span class=\"mono-space\"><span style=\"border-bottom: 2px solid #808080\">");
                  ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.in", builderContext, new Object[]{});
                  builderContext.append("</span>: <span style=\"border-bottom: 2px solid #000\">JBC</span> #<span style=\"border-bottom: 2px solid #000\">");
                  ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Resolved", builderContext, new Object[]{});
                  builderContext.append("</span> -<span style=\"border-bottom: 2px solid #000\">");
                  ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("FeatureTimeTracking.Bug", builderContext, new Object[]{});
                  builderContext.append("</span></span>");
                }
              }});
            builderContext.append("</p>");
            builderContext.appendNewLine();
          }
        }
      }
      // Closes the outer new-feature div and undoes the indent raised after its opening tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
