/*
 * Renders a fixed hint about issue commands as one HTML table row. The left cell holds a localized
 * heading, a three-item list and a help link. The right cell holds a demo image wrapped in a link.
 * All markup is appended straight to the shared TBuilderContext. Some localized messages have
 * braced placeholders in their keys, and for those a callback writes the markup in place, such as
 * a shortcut span or an anchor. Every increaseIndent is later matched by a decreaseIndent, so the
 * context ends at the indent level it started from.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class HintCommand_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Used when this hint is nested inside another template: there is no action controller, and the
   * parent supplies the name and parameters.
   */
  public HintCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public HintCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Used for a top-level instance driven by an action controller, with no parent component.
   */
  public HintCommand_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public HintCommand_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The two constructors without a name use the fixed template name "HintCommand". The factory's
   * no-argument create relies on the last of these.
   */
  public HintCommand_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintCommand", templateParameters);
  }
  public HintCommand_HtmlTemplateComponent() {
    super(null, null, "HintCommand");
  }
  /**
   * Output is produced only through builderContext. Indent depth runs tr, td, ul, li, reaching
   * four levels inside a list item, and is unwound in reverse. Adding or removing an
   * increaseIndent without its matching decrease shifts every later line.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.Commands", builderContext);
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.To_select_several_issues_from_the_list_press_{Space}_at_each_of_them", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<span class=\"shortcut\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.Space", builderContext);
        builderContext.append("</span>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.Press_{any_letter}_or_{shortcut}_right_in_the_list_of_issues_to_apply_one_or_several_commands_to_all_selected_issues", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<span class=\"shortcut\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.any_letter", builderContext);
        builderContext.append("</span>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<span class=\"shortcut\">");
        // The shortcut label is the presentation of the key stroke bound to "CommandDialog", read
        // from the key container. It is HTML-escaped because it is inserted as text.
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation()));
        builderContext.append("</span>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Unlike the other items, this li adds no newline or indent, so the whole command example
    // stays on one line. That is also why only one decreaseIndent, for the ul, follows it.
    builderContext.append("<li>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.Commands_are_very_similar_to_search_queries_for_example_to_change_state_of_selected_issues_to_In_Progress_and_assign_them_to_tag_Fix_it_today_type_{State: {In Progress} tag: {Fix it today}}_in_the_Command_window", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute carries this component's reference path for the name "searchExample3".
        // The id comes from checkId over the full labeled input name. Together they tie the anchor
        // back to this component. The javascript:void(0) href keeps a click from navigating away.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample3"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample3"))));
        builderContext.append("\"");
        builderContext.append(" class=\"shortcut\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.State_{In_Progress}_tag_{Fix_it_today}", builderContext);
        builderContext.append("</a>");
      }
    });
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.See_{Help}_for_details", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"reference\"");
        builderContext.append(" target=\"_blank\" href=\"");
        // The link target is the shared help base URL with a fixed page name appended, escaped
        // before it goes into the attribute.
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Using+Command+Window"));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintCommand.Help_Commands", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    });
    // Closes the td level. After this the context is one level deep, inside the tr.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"demo\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.youtube.com/watch?v=jhSTP_M7_Ns"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The image source is resolved as a classpath resource URI and escaped for the attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-commands-demo.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // Width and height are fixed at 300 by 165. The numbers still pass through html() like every
    // other attribute value.
    builderContext.append(HtmlStringUtil.html(300));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(165));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    // localizedMsg returns the text instead of writing it. It must be escaped here because it
    // lands inside an attribute value.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HintCommand.Commands_Demo", builderContext)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HintCommand.YouTrack_Commands_Demo", builderContext)));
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
    builderContext.appendIndent();
    // The empty append followed by a newline leaves one indented blank line after the row.
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
