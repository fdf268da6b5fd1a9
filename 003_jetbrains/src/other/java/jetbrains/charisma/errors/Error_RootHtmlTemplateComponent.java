/*
 * Renders the body of the error page from the servlet error attributes of the current request. It
 * writes an "Error <code>:" heading, the message when one is present, and a "Back to YouTrack"
 * link. initTemplateVariables copies the status code and message into template variables.
 * renderTemplate reads them back through the builder's current component, so that component must
 * be this one while rendering.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Error_RootHtmlTemplateComponent extends TemplateComponent {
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

  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * These are the standard servlet error attributes. The container sets the status code as an
   * Integer and the message as a String when it dispatches to an error page. Outside such a
   * dispatch both lookups give null.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    this.getTemplateVariables().put("errorCode", (Integer) BaseApplication.getRequest().getAttribute("javax.servlet.error.status_code"));
    this.getTemplateVariables().put("errorMessage", (String) BaseApplication.getRequest().getAttribute("javax.servlet.error.message"));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h3>Error ");
    // The status code is HTML-escaped. When no status code attribute was set, the value passed in
    // here is null.
    builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("errorCode")));
    builderContext.append(":</h3>");
    builderContext.appendNewLine();
    // When the message attribute is absent, the whole message paragraph is left out and only the
    // heading and the link remain.
    if ((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("errorMessage") != null) {
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("errorMessage")));
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    // The cn attribute carries this component's ref path for "backLink". The id is built from its
    // full labeled input name through checkId. The href itself does nothing when followed.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backLink"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Back to YouTrack</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * With an action present, the component starts from an empty map; with none, it uses the
   * superclass's parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * If a component is current, a child left under this name from an earlier build is reused when
   * there is one; otherwise a new child is made under the current component. With no current
   * component, a standalone Error component is created. The given parameters are then set on
   * whichever component results.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Error_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Error_RootHtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
