/*
 * Writes an unordered list with two breadcrumb items through the builder context, indenting the
 * items one level. The first item links to the NotificationTemplates page, with the entity in "p"
 * turned into the "project" query parameter by the typeConvertManager bean. The second item shows
 * the current label as plain text. Both labels and the URL are HTML-escaped.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Renders a two-item breadcrumb: a link back to the notification templates of the project "p"
 * captioned "backLabel", then the "currentLabel" of the template being edited.
 */
public class NotificationBreadcrumb_HtmlTemplateComponent extends TemplateComponent {
  public NotificationBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Takes no action controller; the parent and the template name come from the caller.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with parameters, under the template name NotificationBreadcrumb.
   */
  public NotificationBreadcrumb_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationBreadcrumb", templateParameters);
  }

  public NotificationBreadcrumb_HtmlTemplateComponent() {
    super(null, null, "NotificationBreadcrumb");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" class=\"breadcrumb\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"breadcrumb-item\"");
    builderContext.append(">");
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Parameters are read from the current template component, not from rootMap; "p" must be an
    // Entity and both labels must be Strings, or the casts fail.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("NotificationTemplates", "", new QueryParameter[]{new QueryParameter("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backLabel")));
    // The divider sits inside the first item after the link, so the second item needs none.
    builderContext.append("</a><span class=\"breadcrumb-devider\">&rsaquo;</span>");
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"breadcrumb-item\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("currentLabel")));
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // The indent is lowered before the closing tag so it lines up with the opening ul.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
}
