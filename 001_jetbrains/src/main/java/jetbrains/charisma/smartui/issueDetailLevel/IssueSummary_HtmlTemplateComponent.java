/*
 * Renders one anchor that links to an issue's page, with the issue summary as the link text. The
 * "issue" template parameter supplies both the issueId in the link and the summary, and
 * "filterData" is handed on to the summary lookup. The constructors differ only in which of
 * controller, parent, declaration name and parameter map they pass up. The two that take no name
 * use "IssueSummary".
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueSummary_HtmlTemplateComponent extends TemplateComponent {

  public IssueSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateDeclName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateDeclName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateDeclName) {
    super(null, parentTemplateComponent, templateDeclName);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateActionController templateActionController, String templateDeclName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateDeclName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateDeclName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateDeclName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueSummary", templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent() {
    super(null, null, "IssueSummary");
  }

  protected void renderTemplate(Map<String, Object> __templateComponentTypeParMap, TBuilderContext __builderContext) {
    __builderContext.appendIndent();
    __builderContext.append("<a class=\"issue-summary\" tcd=\"false\" href=\"");
    // The href is the URI of the "Issue" template with one issueId query parameter, taken from
    // IssueImpl.getId on the issue entity and converted with the typeConvertManager bean. The
    // whole URI goes through HtmlStringUtil.html before it is written.
    __builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    __builderContext.append("\">");
    // The current template component is cast to this class to reach getIssueSummary, so rendering
    // relies on that component being of this type.
    __builderContext.append(((IssueSummary_HtmlTemplateComponent) __builderContext.getCurrentTemplateComponent()).getIssueSummary());
    __builderContext.append("</a>");
    __builderContext.appendNewLine();
  }

  /**
   * Both template parameters are read from the map by cast, so a value of another type throws
   * ClassCastException, and a missing key passes null to IssueFieldsDecorator.getSummary.
   */
  public String getIssueSummary() {
    return IssueFieldsDecorator.getSummary((Entity) getTemplateParameters().get("issue"), (FilterData) getTemplateParameters().get("filterData"));
  }
}
