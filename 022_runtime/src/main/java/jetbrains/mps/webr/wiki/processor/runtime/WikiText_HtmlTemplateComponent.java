/*
 * Renders one block of wiki text as HTML inside a div with class wikiPopupOutput. A processor made
 * from the "processor" template parameter produces the markup for the "text" parameter, in live
 * preview mode. The div's id is also stored as the refresh element id. When tryRenderHidden
 * returns true, nothing is written.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WikiText_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Every constructor forwards to TemplateComponent. Those without a name use "WikiText", and
   * those without a controller or parent pass null for it.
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

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      {
        // The id comes from ParameterUtil.getParameterString, with the labeled name of "x" as the
        // second argument. It is computed before any output because both the refresh id and the
        // hidden check need it.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("x"));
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("x"))));
        builderContext.append("\"");
        builderContext.append(" class=\"wikiPopupOutput\"");
        builderContext.append(">");
        // Both template parameters are cast without checks, so "processor" must be a WikiProcessor
        // and "text" a String. The processSafe result is inserted as markup, without escaping.
        builderContext.append(((WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor")).createProcessor(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text"))).setLivePreviewMode(true).processSafe(builderContext));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
  }
}
