/*
 * Renders a progress placeholder for one report entity, given as the report parameter. The
 * placeholder is a div with class progress that holds a non-breaking space while the finished
 * parameter is false, and is empty once it is true. renderTemplate registers an id built from the
 * report as the refresh element id, and may stop early through tryRenderHidden. onEnter supplies a
 * default for finished, which rendering unboxes. getTemplateComponent lets a parent reuse or
 * create the component.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Progress_HtmlTemplateComponent extends TemplateComponent {

  public Progress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Progress_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Progress_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Progress_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Progress_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Progress", templateParameters);
  }

  public Progress_HtmlTemplateComponent() {
    super(null, null, "Progress");
  }

  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    if (this.getTemplateParameters().get("finished") == null) {
      this.getTemplateParameters().put("finished", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> context, TBuilderContext tBuilder) {
    // The refresh id is derived from the string progress and the report entity, and the same pair
    // builds the div id below through checkId. If tryRenderHidden returns true, nothing more is
    // written.
    String id = ParameterUtil.getParameterString("progress", new Object[]{(Entity)tBuilder.getCurrentTemplateComponent().getTemplateParameters().get("report")});
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(context, tBuilder, id)) {
      return;
    }
    tBuilder.appendIndent();
    tBuilder.append("<div id=\"");
    tBuilder.append(HtmlStringUtil.html(tBuilder.checkId("progress", ((Entity)tBuilder.getCurrentTemplateComponent().getTemplateParameters().get("report")))));
    tBuilder.append("\" class=\"progress\">");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    // Example: with finished false, the output is a div holding one &nbsp; line. With finished
    // true, the div is still written but empty, so its id stays in the page.
    if (!((Boolean)tBuilder.getCurrentTemplateComponent().getTemplateParameters().get("finished"))) {
      tBuilder.appendIndent();
      tBuilder.append("&nbsp;");
      tBuilder.appendNewLine();
    }
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</div>");
    tBuilder.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> context, PopulateParameters params) {
  }

  /**
   * If a current component exists, an earlier child under templateName is reused; otherwise a new
   * component is made. The parameters are set on the result in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext tBuilder, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent nearParent = tBuilder.getCurrentTemplateComponent();
    TemplateComponent result;
    if (nearParent != null) {
      result = tBuilder.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new Progress_HtmlTemplateComponent(nearParent, templateName);
      }
    } else {
      result = new Progress_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);

    return result;
  }
}
