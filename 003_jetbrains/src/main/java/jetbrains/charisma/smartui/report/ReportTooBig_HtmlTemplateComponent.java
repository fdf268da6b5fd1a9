/*
 * Renders the placeholder shown when a report's data is too big: a table whose caption holds edit
 * and delete links plus the ReportTitle heading, and whose header row reads Report data too big.
 * The report Entity is read from this component's template parameter report and handed on as the
 * only parameter of a ReportTitle child named ttl. renderTemplate and doBuildComponentTree each
 * set up that child the same way, reusing a child of that name from an earlier build or creating
 * one. One then renders it inline and the other builds its subtree. getTemplateComponent supplies
 * this component itself under the same reuse rule.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class ReportTooBig_HtmlTemplateComponent extends TemplateComponent
{
  public ReportTooBig_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName,
    Map<String, Object> templateParameters)
  {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReportTooBig_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName)
  {
    super(null, parentTemplateComponent, templateName);
  }

  public ReportTooBig_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName,
    Map<String, Object> templateParameters)
  {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReportTooBig_HtmlTemplateComponent(TemplateActionController templateActionController,
    TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters)
  {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ReportTooBig_HtmlTemplateComponent(Map<String, Object> templateParameters)
  {
    super(null, null, "ReportTooBig", templateParameters);
  }

  public ReportTooBig_HtmlTemplateComponent()
  {
    super(null, null, "ReportTooBig");
  }

  @Override
  public void createExecutor()
  {
    // Same executor kind as the ReportTitle child that this component embeds.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext)
  {
    builderContext.appendIndent();
    builderContext.append("<table class=\"Report\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<caption>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Edit link: cn carries this component's reference path for edit, the template parameter
    // attributes follow, and the id is the full labeled input name for edit passed through
    // checkId. Its href of javascript:void(0) means a click does not navigate away.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(
      builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Edit report"));
    builderContext.append("\"");
    builderContext.append(" class=\"attach-edit\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"devider\"");
    builderContext.append(">&nbsp;</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The delete link is built the same way with delete as the name, so its id and reference path
    // differ from the edit link's only in that name.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(
      builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Delete report"));
    builderContext.append("\"");
    builderContext.append(" class=\"attach-delete\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    // A fresh map per render holds only the report, so the title child sees no other parameter of
    // this component.
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("report",
      (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, an old ttl child is reused and given the new map, or a new
    // ReportTitle is made under the current component. Without one, the no-argument constructor
    // names the child ReportTitle rather than ttl.
    if (currentTemplateComponent != null)
    {
      String childTemplateName = "ttl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null)
      {
        childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName,
          childTemplateParameters);
      }
      else
      {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    else
    {
      childTemplateComponent = new ReportTitle_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The reference name is ttl in every branch, even when the template name fell back to
    // ReportTitle.
    childTemplateComponent.setRefName("ttl");
    // Registers the child with the current component under its template name, normally ttl;
    // nothing is registered when there is no current component.
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null)
    {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),
        childTemplateComponent);
    }
    // Renders the child in place, so the project and query appear inside the caption after the two
    // links.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</caption>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty first header cell followed by one spanning two columns gives three columns in
    // total.
    builderContext.append("<th class=\"first\"></th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th colspan=\"2\">Report data too big</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // Closes the indent opened after the table tag, leaving the builder at the indent it had on
    // entry.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext)
  {
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("report",
      (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null)
    {
      String childTemplateName = "ttl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null)
      {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      else
      {
        childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName,
          childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),
        childTemplateComponent);
    }
    else
    {
      childTemplateComponent = new ReportTitle_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own subtree is built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters)
  {
  }

  /**
   * Same reuse rule as ReportTitle's getTemplateComponent, with ReportTooBig as the name when
   * there is no current component; parameters are set afterwards in all cases.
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
        templateComponent = new ReportTooBig_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    }
    else
    {
      templateComponent = new ReportTooBig_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
