/*
 * Renders an HTML div note saying how many projects a custom field prototype is attached to, taken
 * from the ProjectUsageInfo passed as the "uInfo" template parameter. The before-render handler
 * stores two counts in fields, and renderTemplate reads them, so the handler has to run first or
 * both counts stay 0. The note is one localized message with the prototype's presentation in bold
 * and an optional clause about projects the user cannot modify. A second message about the field
 * being shared follows when more than one project is involved.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.charisma.customfields.ui.prototypeMaster.ProjectUsageInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectCustomFieldUsageNote_HtmlTemplateComponent extends TemplateComponent {

  public ProjectCustomFieldUsageNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldUsageNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectCustomFieldUsageNote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFieldUsageNote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldUsageNote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldUsageNote", templateParameters);
  }

  public ProjectCustomFieldUsageNote_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldUsageNote");
  }

  /**
   * Recomputes the counts on each render, so they follow the current "uInfo" parameter rather than
   * any earlier value.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The visible count is the number of editable projects.
        visible = QueryOperations.getSize(((ProjectUsageInfo)getTemplateParameters().get("uInfo")).getEditableProjects());
        // The invisible count is used projects minus editable projects; for example, 5 used and 3
        // editable give visible 3 and invisible 2.
        invisible = QueryOperations.getSize(((ProjectUsageInfo)getTemplateParameters().get("uInfo")).getUsedProjects()) - visible;
      }
    };
  }

  /**
   * Both fields hold the counts from the latest before-render call and are read by renderTemplate
   * and by the callbacks it passes to the localizer.
   */
  private int visible;
  private int invisible;

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Reads the "id" parameter, with the labeled input name for "info" as the second (default)
    // argument, and also uses it as the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("info"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing further is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("info"));
      builderContext.append("\"");
    }

    // Template parameter attributes go between the cn and id attributes of the opening div tag.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    {
      builderContext.append(" id=\"");
      // The checked id is escaped with HtmlStringUtil.html because it sits inside an attribute
      // value.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("info"))));
      builderContext.append("\"");
    }

    builderContext.append(" class=\"info-advice\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // This indent increase is undone at the decreaseIndent before the closing tag.
    builderContext.increaseIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldUsageNote.Custom_field_{0}_is_attached_to_{count}_projects_{conditional__and_to_count_projects_you_can_not_modify}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // The message arguments are, in order: this bold-presentation callback, the visible count,
      // the flag invisible > 0, and a callback that writes the nested clause.
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"bold\">");
        // The prototype presentation is escaped before it is placed inside the span.
        builderContext.append(HtmlStringUtil.html(((ProjectUsageInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("uInfo")).getPrototypePresentation()));
        builderContext.append("</span>");
      }
    }, visible,
      invisible > 0,
      new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // Writes the clause with the invisible count as its only argument; the outer message's
        // flag decides whether this is shown.
        public void invoke(TBuilderContext builderContext) {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldUsageNote._and_to{0}projects_you_can_not_modify", builderContext, new Object[]{invisible});
        }
      }});
    // With 1 editable and 1 used project (visible 1, invisible 0) the shared-field advice is
    // skipped, but with visible 3 or invisible 2 it is written.
    if (visible > 1 || invisible > 0) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldUsageNote.This_field_is_shared_among_several_projects_If_you_don_t_want_to_change_the_field_for_all_projects_or_you_can_t_do_it_due_to_permissions_restriction_you_should_rename_the_field", builderContext, new Object[]{});
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
