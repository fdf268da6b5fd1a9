/*
 * Renders the "text" parameter through the wiki processor held in the "processor" parameter into a
 * single div with class wikiPopupOutput. The div's id comes from the labeled input name of "x" and
 * is also set as the refresh element id. When tryRenderHidden reports that it handled the render,
 * nothing else is emitted. Both parameters must be set, by a constructor or through
 * getTemplateComponent, before rendering.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class WikiText_HtmlTemplateComponent extends TemplateComponent  {

  /**
   * Constructors forward to TemplateComponent and pass null for the missing controller or parent;
   * those without a name argument use "WikiText".
   */
  public WikiText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WikiText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WikiText_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WikiText_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WikiText_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WikiText", templateParameters);
  }

  public WikiText_HtmlTemplateComponent() {
    super(null, null, "WikiText");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is computed and stored first, so the refresh element id is set even when
    // tryRenderHidden makes the method return early.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("x")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("x"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The attribute recomputes the id through checkId from the same labeled input name rather than
    // reusing the id variable.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("x"))));
    builderContext.append("\"");
    builderContext.append(" class=\"wikiPopupOutput\"");
    builderContext.append(">");
    // Processor output is appended without HtmlStringUtil.html, unlike the id. A missing processor
    // parameter throws NullPointerException here.
    builderContext.append(((WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor")).createProcessor((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text")).processSafe(builderContext));
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses an old child of the given name under a current component, or else creates a new one,
   * named "WikiText" when there is no parent. The passed parameters are then set on it in both
   * cases.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new WikiText_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new WikiText_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
