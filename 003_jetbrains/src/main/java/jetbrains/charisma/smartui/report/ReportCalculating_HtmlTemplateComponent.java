/*
 * Renders a report whose data is still being computed. The output is a Report table that holds
 * only a caption, containing a progress div, a delete link and a nested ReportTitle component for
 * the same report entity. The ReportTitle child is wired up in two places that must agree.
 * renderTemplate creates or reuses the child and writes its markup inline, while
 * doBuildComponentTree creates or reuses it and builds the component tree without writing output.
 * Both pass the child a fresh map holding only report, taken from this component's own parameters.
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

public class ReportCalculating_HtmlTemplateComponent extends TemplateComponent {

  public ReportCalculating_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReportCalculating_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReportCalculating_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReportCalculating_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ReportCalculating_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReportCalculating", templateParameters);
  }

  public ReportCalculating_HtmlTemplateComponent() {
    super(null, null, "ReportCalculating");
  }

  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> context, TBuilderContext tBuilder) {
    tBuilder.appendIndent();
    tBuilder.append("<table class=\"Report\">");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("<caption>");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    tBuilder.appendIndent();
    // Unlike Progress, this progress div always contains &nbsp; and has no finished check. Its id
    // comes from checkId with progress and the report entity.
    tBuilder.append("<div id=\"");
    tBuilder.append(HtmlStringUtil.html(tBuilder.checkId("progress", ((Entity)tBuilder.getCurrentTemplateComponent().getTemplateParameters().get("report")))));
    tBuilder.append("\" class=\"progress\">&nbsp;</div>");
    tBuilder.appendNewLine();
    tBuilder.appendIndent();
    tBuilder.append("<a");
    tBuilder.append(" cn=\"");
    tBuilder.append(tBuilder.getCurrentTemplateComponent().getRefPath("delete"));
    tBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tBuilder);
    tBuilder.append(" id=\"");
    tBuilder.append(HtmlStringUtil.html(tBuilder.checkId("id", tBuilder.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
    tBuilder.append("\"");
    // The title is HTML-escaped, and the href is javascript:void(0), so following the link does
    // not navigate by itself.
    tBuilder.append(" title=\"");
    tBuilder.append(HtmlStringUtil.html("Delete report"));
    tBuilder.append("\"");
    tBuilder.append(" class=\"attach-delete\"");
    tBuilder.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    tBuilder.appendNewLine();
    // A new map is built on every render, so the child sees only report and none of this
    // component's other parameters.
    Map<String, Object> childT = new StringHashMap<Object>();
    childT.put("report", ((Entity)tBuilder.getCurrentTemplateComponent().getTemplateParameters().get("report")));
    TemplateComponent ch;
    TemplateComponent nearParent = tBuilder.getCurrentTemplateComponent();
    // A child kept from an earlier build under ReportTitle is reused and given the new map;
    // otherwise one is created under the current parent. With no current component, a parentless
    // ReportTitle is created and then given the map.
    if (nearParent != null) {
      ch = tBuilder.getOldChildTemplateComponent("ReportTitle");
      if (ch == null) {
        ch = new ReportTitle_HtmlTemplateComponent(nearParent, "ReportTitle", childT);
      } else {
        ch.setTemplateParameters(childT);
      }
    } else {
      ch = new ReportTitle_HtmlTemplateComponent();
      ch.setTemplateParameters(childT);
    }
    // The child gets the ref name ReportTitle and is registered with the current component under
    // its template name. buildTemplateComponent then writes it into the same builder, so its
    // markup lands inside the caption, before the closing tag.
    ch.setRefName("ReportTitle");
    if (tBuilder.getCurrentTemplateComponent() != null) {
      tBuilder.getCurrentTemplateComponent().addChildTemplateComponent(ch.getTemplateName(), ch);
    }
    TemplateComponent.buildTemplateComponent(ch, tBuilder);
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</caption>");
    tBuilder.appendNewLine();
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</table>");
    tBuilder.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> context, PopulateParameters params) {
  }

  protected void doBuildComponentTree(Map<String, Object> context, TBuilderContext tBuilder) {
    // Builds the same child as renderTemplate, without writing markup. Here the parentless branch
    // passes the map to the constructor instead of setting it afterwards. The child is added to
    // nearParent only in the branch where nearParent exists, so a parentless child is not
    // registered anywhere.
    Map<String, Object> childT = new StringHashMap<Object>();
    childT.put("report", ((Entity)tBuilder.getCurrentTemplateComponent().getTemplateParameters().get("report")));
    TemplateComponent ch;
    TemplateComponent nearParent = tBuilder.getCurrentTemplateComponent();
    if (nearParent != null) {
      ch = tBuilder.getOldChildTemplateComponent("ReportTitle");
      if (ch != null) {
        ch.setTemplateParameters(childT);
      } else {
        ch = new ReportTitle_HtmlTemplateComponent(nearParent, "ReportTitle", childT);
      }
      nearParent.addChildTemplateComponent(ch.getTemplateName(), ch);
    } else {
      ch = new ReportTitle_HtmlTemplateComponent(childT);
    }
    TemplateComponent.buildComponentTree(ch, tBuilder);
  }

  /**
   * If a current component exists, an earlier child under templateName is reused; otherwise a new
   * one is made. The given parameters are set on the result in every case, and rendering reads
   * report from them.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext tBuilder, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent nearParent = tBuilder.getCurrentTemplateComponent();
    TemplateComponent result;
    if (nearParent != null) {
      result = tBuilder.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new ReportCalculating_HtmlTemplateComponent(nearParent, templateName);
      }
    } else {
      result = new ReportCalculating_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);

    return result;
  }
}
