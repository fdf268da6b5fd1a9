/*
 * Renders a fixed announcement for two features. Under a localized title, each feature gets a bold
 * heading and a localized description paragraph, all inside one new-feature div. The constructors
 * only hand controller, parent, name and parameters to TemplateComponent; the map-only and
 * no-argument forms use the fixed name "NewCommandsAndSearchQuery". renderTemplate writes no image
 * or link, so it needs neither HtmlStringUtil nor UrlUtil. Every piece of text comes from the
 * "localizer" bean.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class NewCommandsAndSearchQuery_HtmlTemplateComponent extends TemplateComponent {
  public NewCommandsAndSearchQuery_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewCommandsAndSearchQuery_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewCommandsAndSearchQuery_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewCommandsAndSearchQuery_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NewCommandsAndSearchQuery_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "NewCommandsAndSearchQuery", templateParameters);
  }

  public NewCommandsAndSearchQuery_HtmlTemplateComponent() {
    super(null, null, "NewCommandsAndSearchQuery");
  }

  /**
   * Opens only one indent level, after the outer div's start tag, and closes it just before the
   * end tag, so all inner elements sit at the same depth. Each inner element is written whole on
   * one line between appendIndent and appendNewLine.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewCommandsAndSearchQuery.New_Commands_and_Search_Query", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The headings are strong elements placed directly inside the div rather than inside
    // paragraphs, and each is followed by its description paragraph.
    builderContext.append("<strong>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewCommandsAndSearchQuery._Visible_to_command_and_search_query", builderContext, new Object[0]);
    builderContext.append("</strong>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewCommandsAndSearchQuery.Search_for_issues_visible_to_a_particular_user_group_with_the_visible_to_search_attribute_or_set_the_visibility_group_for_an_issue_directly_via_command_window", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewCommandsAndSearchQuery.Delete_issues_with_command", builderContext, new Object[0]);
    builderContext.append("</strong>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewCommandsAndSearchQuery.Get_rid_of_tasks_you_don_t_want_to_work_on_as_one-two-three_Select_them_in_the_list_and_command_delete_Oh_just_choose_issues_wisely_and_don_t_forget_to_apply_the_command_;", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Closes the single indent level opened after the outer div's start tag, returning the builder
    // to its starting level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
