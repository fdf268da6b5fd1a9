/*
 * Renders a fixed information note for the workflow admin page as one infoNote div with three
 * paragraphs. The first is an introduction with a read-more link into the help pages, the second
 * links to the workflow editor download, and the third links to a workflow repository. The note
 * reads no template parameters. All visible text comes from the localizer bean, and the only
 * varying parts are the help base URL and the build check that picks the editor address.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * As with the name cell, constructors without a template name fall back to "WorkflowNote", and a
 * missing controller or parent is passed as null.
 */
public  class WorkflowNote_HtmlTemplateComponent extends TemplateComponent 
{
 
  public WorkflowNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkflowNote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkflowNote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowNote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkflowNote", templateParameters);
  }

  public WorkflowNote_HtmlTemplateComponent() {
    super(null, null, "WorkflowNote");
  }

  /**
   * The markup goes straight into builderContext. The last two paragraphs get their anchors from
   * callbacks handed to the localizer, so each anchor is written during that localizer call.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNote.Workflow_allows_defining_lifecycle_of_issues_of_your_project", builderContext);
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" target=\"_blank\" href=\"");
    // The help link is the help base URL with "Workflow+Guide" appended, escaped before it enters
    // the href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Workflow+Guide"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNote.Read_more", builderContext);
    // The entity is appended raw, not through HtmlStringUtil.html, so it reaches the page as a
    // real character reference after the read-more text.
    builderContext.append("&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNote.{0}to_create_new_or_edit_existing_workflow_rules", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" target=\"_blank\" href=\"");
        // This is the same build check as in the name cell popup: isEapOrBetaOrRC() returning true
        // picks the first fixed address, and false picks the second.
        builderContext.append(HtmlStringUtil.html(ConfigurationUtil.isEapOrBetaOrRC() ? "http://wiki.example/display/docs/Preview+Builds" : "http://downloads.example/editor/get.html#stand-alone"));
        builderContext.append("\"");
        builderContext.append(">");
        // Here the link text is fetched with localizedMsg and escaped. The repository link below
        // instead writes its text with localizedMsgForTemplateContent straight into the builder.
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WorkflowNote.Download_YouTrack_workflow_editor")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    });
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNote.{0}_for_additional_ready-to-use_workflows", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html("https://code.example/workflow-repository"));
        builderContext.append("\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNote.Visit_workflow_repository", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    });
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // This decrease matches the increase after the infoNote div opened. The increases inside the
    // first paragraph and its anchor were already undone before </a> and </p>.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
