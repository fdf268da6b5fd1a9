/*
 * Renders a fixed HTML warning note into a TBuilderContext: a div holding a bold line with a
 * warning icon and a message, then a paragraph with two more localized messages, the last of which
 * embeds two links. The constructors only forward to TemplateComponent. Every piece of text is
 * written by the "localizer" bean, looked up again for each message, straight into the same
 * builder. Indent depth rises after each opening tag and falls before its closing tag, so the
 * output nesting stays aligned.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AssigneeNote_HtmlTemplateComponent extends TemplateComponent {
  public AssigneeNote_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AssigneeNote_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AssigneeNote_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AssigneeNote_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors fix the template name to "AssigneeNote" and pass no action controller
   * or parent.
   */
  public AssigneeNote_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "AssigneeNote", templateParameters);
  }

  public AssigneeNote_HtmlTemplateComponent() {
    super(null, null, "AssigneeNote");
  }

  /**
   * The rootMap argument is never read, so the output depends only on the localizer messages and
   * YouTrackInit.helpBaseUrl.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(" style=\"margin-top: 10px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // There are three increases here and for the span and paragraph, matched by three decreases
    // before the closing tags; adding a tag without its pair shifts the indentation of everything
    // after it.
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<span class=\"warning-ico-high\"></span>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AssigneeNote.You_won_t_be_able_to_assign_any_issue_in_this_project_until_you_configure_project_assignees_here",builderContext,new Object[0]);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AssigneeNote.Also_check_roles_set_for_these_groups_and_individual_users_to_ensure_that_project_assignees_have_enough_permissions_to_update_issues",builderContext,new Object[0]);
    builderContext.appendIndent();
    // Appending an empty string means only the current indent and a newline separate the second
    // and third messages.
    builderContext.append("");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AssigneeNote.To_get_more_info_please_view_a_{short screencast}_and_refer_to_the_{documentation}",builderContext,new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // This callback and the next are passed as the message's arguments in the same order as the
      // braced parts of the key. Each writes a complete anchor into the builder it is given rather
      // than returning text.
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
                // The link target is put through HtmlStringUtil.html before it goes inside the
                // quoted href attribute.
                builderContext.append(HtmlStringUtil.html("http://videos.example/videocontent/configuring-issue-assignees-for-projects"));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AssigneeNote.short_screencast",builderContext,new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
                // The href joins helpBaseUrl with the page name and escapes the whole result, so
                // the base URL must already end with its separator.
                builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Project+Assignees"));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AssigneeNote.documentation",builderContext,new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }});
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
