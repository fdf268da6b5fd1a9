/*
 * Renders one table row for a hint panel. The left cell holds a linked heading and a four-item
 * bulleted list, and the right cell holds a demo image that links to the same external video. The
 * whole row is written straight into the TBuilderContext given to renderTemplate, which appends
 * markup and raises or lowers the shared indent level so the nesting shows in the output. Text
 * comes from localizer message keys looked up through ServiceLocator, so the translations decide
 * the words. The paired factory class creates instances.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The six constructors differ only in which of action controller, parent and parameters they
 * supply, and they pass null for the rest; the two without a name use the fixed template name
 * "HintOverview".
 */
public class HintOverview_HtmlTemplateComponent extends TemplateComponent {
  public HintOverview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HintOverview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HintOverview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HintOverview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public HintOverview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintOverview", templateParameters);
  }

  public HintOverview_HtmlTemplateComponent() {
    super(null, null, "HintOverview");
  }

  /**
   * Indent changes are balanced, six increases against six decreases, so the builder leaves this
   * method at the indent level it entered with; an unbalanced edit would shift the indentation of
   * everything rendered after this row.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"normal\"");
    builderContext.append(" href=\"");
    // The link target is a fixed literal passed through HtmlStringUtil.html before it goes into
    // the quoted attribute; the image link in the right cell repeats the same literal, so the two
    // must be changed together.
    builderContext.append(HtmlStringUtil.html("http://www.youtube.com/watch?v=A8sWYBe7pO8"));
    builderContext.append("\">");
    // The result of localizedMsgForTemplateContent is not used and the builder is handed to it, so
    // the heading text reaches the output through that builder, between the opening and closing
    // anchor tags; the empty array means no message arguments.
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("HintOverview.Overview", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<ul");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    // The localizer bean is fetched from ServiceLocator again before every message; each list item
    // follows the same pattern on one line: opening tag, message, closing tag.
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("HintOverview.Focus_on_relevant_issues_in_no_time_using_a_compact_but_powerful_search_box", builderContext, new Object[0]);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<li");
    builderContext.append(">");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("HintOverview.Customize_the_set_of_issue_attributes_and_their_values", builderContext, new Object[0]);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<li");
    builderContext.append(">");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("HintOverview.Start_typing_a_command_to_invoke_the_Command_window_where_you_can_change_all_selected_issues_at_once", builderContext, new Object[0]);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<li");
    builderContext.append(">");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("HintOverview.Automate_issue_life-cycle_management_using_a_customizable_workflow", builderContext, new Object[0]);
    builderContext.append("</li>");
    builderContext.appendNewLine();

    // Two decreases in a row close the list and then the cell, bringing the indent back to cell
    // level before the second cell opens.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"demo\"");
    // target="_blank" opens the demo in a new window, unlike the heading link, which has no
    // target.
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.youtube.com/watch?v=A8sWYBe7pO8"));
    builderContext.append("\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The image source is a classpath resource turned into a URI by UrlUtil; the integers 300 and
    // 165 for width and height go through the same html call as the text values.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/youtrack-overview.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(300));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(165));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    // Alt and title use localizedMsg, which returns a string, so unlike the body text they are
    // appended after HtmlStringUtil.html; the builder context is passed as the message's only
    // argument.
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("HintOverview.Overview_Demo", new Object[]{builderContext})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("HintOverview.YouTrack_Overview_Demo", new Object[]{builderContext})));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // The row ends with an indented empty line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

  }
}
