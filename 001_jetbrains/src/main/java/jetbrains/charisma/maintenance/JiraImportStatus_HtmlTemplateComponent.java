/*
 * Renders a fixed fragment: a div holding a loader image and the current progress message of the
 * jiraSoapAsyncProcessor bean. The message is fetched on every render, so each refresh shows the
 * latest progress. The constructors differ only in whether a parent, an action controller or
 * parameters are supplied. Standalone use takes the template name "JiraImportStatus".
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Shown while a JIRA import runs: a loader and the import's current progress message.
 */
public class JiraImportStatus_HtmlTemplateComponent extends TemplateComponent {
  public JiraImportStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraImportStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraImportStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraImportStatus", templateParameters);
  }

  public JiraImportStatus_HtmlTemplateComponent() {
    super(null, null, "JiraImportStatus");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Read once per render; a null message is shown as an empty string, so the loader image still
    // appears on its own.
    String progressMessage = ((JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor")).getProgressMessage();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jira-import-status\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The indent is raised for the image line and lowered before the closing tag, so the output
    // nests as the opening div, an indented img line with the message, then the closing div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
    builderContext.append("\"/> ");
    // HTML-escaped like the image URL, so any markup in a progress message prints as text.
    builderContext.append(HtmlStringUtil.html((progressMessage == null ? "" : progressMessage)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
