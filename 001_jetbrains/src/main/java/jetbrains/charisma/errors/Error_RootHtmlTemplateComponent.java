/*
 * Renders the generic error page inside the Error layout, using the servlet error attributes of
 * the current request. A before-render handler copies the status code and message into fields.
 * renderTemplate then prints an "Error <code>" heading, a message paragraph when there is a
 * message, and a button labelled with the application name.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Error_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Both fields are refreshed by the before-render handler from request attributes; either one is
   * null when that attribute is not set.
   */
  private String errorMessage;
  private Integer errorCode;

  public Error_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Error_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Error_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Error_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Error_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Error", templateParameters);
  }

  public Error_RootHtmlTemplateComponent() {
    super(null, null, "Error");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Reads javax.servlet.error.message and javax.servlet.error.status_code, which a servlet
        // container sets when forwarding to an error page. The status code is held as an Integer,
        // e.g. 404.
        errorMessage =  (String) BaseApplication.getRequest().getAttribute("javax.servlet.error.message");
        errorCode = (Integer) BaseApplication.getRequest().getAttribute("javax.servlet.error.status_code");
      }
    };
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "| internal error");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">Error ");
    // The status code is escaped like any other text, so 500 gives the heading "Error 500".
    builderContext.append(HtmlStringUtil.html(errorCode));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    
    // Without a message no empty paragraph is written, and the heading is followed directly by the
    // line break.
    if (errorMessage != null) {
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.append(HtmlStringUtil.html(errorMessage));
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The cn attribute holds the ref path of the "backLink" widget.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backLink"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The indent is raised for the button's label lines and lowered again before the closing tag,
    // so the output stays nested.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Back to ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The label reads "Back to" followed by the escaped application name from the centralManager
    // bean.
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
  }

  /**
   * With an action controller the parameter map starts empty, because this page reads its data
   * from request attributes rather than action parameters; otherwise the base class supplies it.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController  action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
