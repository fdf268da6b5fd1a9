/*
 * Renders a report's heading as HTML: a span naming the report's project, or All projects when it
 * has none, followed by a link to the Issues page that carries the report's query. Every value is
 * read from the Entity stored under the template parameter report, which each read looks up afresh
 * from the current template component. The static getTemplateComponent reuses a child component of
 * the same name left from an earlier build, or makes a new one, and then attaches the given
 * parameters. The component creates no child components of its own, and its binding step does
 * nothing.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ReportTitle_HtmlTemplateComponent extends TemplateComponent
{
  /**
   * Parent-only constructors pass a null action controller to the superclass; controller-only ones
   * pass a null parent.
   */
  public ReportTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName,
    Map<String, Object> templateParameters)
  {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReportTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName)
  {
    super(null, parentTemplateComponent, templateName);
  }

  public ReportTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName,
    Map<String, Object> templateParameters)
  {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReportTitle_HtmlTemplateComponent(TemplateActionController templateActionController,
    TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters)
  {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or a controller, the template name falls back to ReportTitle.
   */
  public ReportTitle_HtmlTemplateComponent(Map<String, Object> templateParameters)
  {
    super(null, null, "ReportTitle", templateParameters);
  }

  public ReportTitle_HtmlTemplateComponent()
  {
    super(null, null, "ReportTitle");
  }

  @Override
  public void createExecutor()
  {
    // Each instance gets a fresh InheritTransactionExecutor, the same executor kind that
    // ReportTooBig installs.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext)
  {
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"reportContext\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A report whose project association is null is treated as covering all projects; otherwise
    // the project's name is shown HTML-escaped, with <undefined> passed as the default value.
    if (!EntityOperations.equals(
      AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
        "report"), "project"), null))
    {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(
        (String)PrimitiveAssociationSemantics.get(
          AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().
            get("report"), "project"), "name", String.class, "<undefined>")));
      builderContext.appendNewLine();
    }
    else
    {
      builderContext.appendIndent();
      builderContext.append("<em>All projects</em>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("View issue list"));
    builderContext.append("\"");
    builderContext.append(" class=\"reportTitle\"");
    builderContext.append(" href=\"");
    // The href takes one of two forms and is HTML-escaped as a whole because it sits inside an
    // attribute. With no project, only the q parameter carries the query. With a project, its
    // shortName also goes into projectKey, so a project with shortName ABC and query #Open gives
    // projectKey=ABC and q=#Open. Each parameter is passed with the typeConvertManager bean.
    builderContext.append(HtmlStringUtil.html(
      (EntityOperations.equals(
        AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
          "report"), "project"), null)
        ? UrlUtil.getHtmlTemplateUri("Issues", "projectKey",
        new QueryParameter("q",
          (String)PrimitiveAssociationSemantics.get(
            (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query",
            String.class, null),
          (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")
        )
      )
        : UrlUtil.getHtmlTemplateUri("Issues", "projectKey",
        new QueryParameter("projectKey",
          (String)PrimitiveAssociationSemantics.get(
            AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().
              get("report"), "project"), "shortName", String.class, null),
          (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")),
        new QueryParameter("q",
          (String)PrimitiveAssociationSemantics.get(
            (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query",
            String.class, null),
          (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))
      )));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The link text is the escaped query. A null or empty query shows the pre-escaped text
    // &lt;empty&gt;, which the browser displays as <empty>.
    if (StringUtils.isNotEmpty(
      (String)PrimitiveAssociationSemantics.get(
        (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query",
        String.class, null)))
    {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(
        (String)PrimitiveAssociationSemantics.get(
          (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"), "query",
          String.class, null)));
      builderContext.appendNewLine();
    }
    else
    {
      builderContext.appendIndent();
      builderContext.append("&lt;empty&gt;");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  /**
   * Left empty, so populating bindings does nothing for this component.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters)
  {
  }

  /**
   * Inside a parent, a child of the same name from the previous build is reused if present;
   * otherwise a new one is made under that parent. With no current component, the name argument is
   * ignored and the default name ReportTitle applies. Parameters are set afterwards in every
   * branch, so a reused component also gets the new ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName,
    Map<String, Object> templateParameters)
  {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null)
    {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null)
      {
        templateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    }
    else
    {
      templateComponent = new ReportTitle_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
