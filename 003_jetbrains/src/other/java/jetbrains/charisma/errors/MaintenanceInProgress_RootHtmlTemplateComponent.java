/*
 * Renders a maintenance page: a heading with the application name and an error message, then a
 * Back button. initTemplateVariables takes the message from the exception stored in the servlet
 * request's "javax.servlet.error.exception" attribute and stores it as the "message" template
 * variable. renderTemplate reads that variable back through the current template component. One
 * click handler is registered under the widget name "back", the same name the rendered button uses
 * for its ref path and id. Clicking it queues a JS redirect-back response. The static
 * getTemplateComponent either reuses a child component already held by the builder context or
 * creates a new one.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.exceptions.DatabaseStateIsReadonlyException;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class MaintenanceInProgress_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller and parent component they set. They
   * pass null for the one that is absent.
   */
  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * When no name is given, the template name defaults to "MaintenanceInProgress".
   */
  public MaintenanceInProgress_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MaintenanceInProgress", templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent() {
    super(null, null, "MaintenanceInProgress");
  }

  protected void initEventHandlers() {
    // "back" must stay the same widget name that renderTemplate uses for the button's cn and id
    // attributes.
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Adds a JS response that redirects back to this component's command responses.
        MaintenanceInProgress_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectBackResponse());
      }
    }));
  }

  public void createExecutor() {
    // Each call installs a new PerRequestTransactionExecutor as this component's executor.
    executor = new PerRequestTransactionExecutor();
  }

  protected void initTemplateVariables(Map<String, Object> $root$, TBuilderContext builderContext) {
    // Precondition: the current request's error-exception attribute holds a
    // DatabaseStateIsReadonlyException. Its message becomes the "message" variable that the
    // heading shows.
    getTemplateVariables().put("message", (((DatabaseStateIsReadonlyException) BaseApplication.getRequest().getAttribute("javax.servlet.error.exception"))).getMessage());
  }

  protected void renderTemplate(final Map<String, Object> $root$, TBuilderContext c) {
    // The id is resolved through ParameterUtil with the back button's full labeled input name as
    // its argument. It becomes the refresh element id.
    String id = ParameterUtil.getParameterString("id", new Object[]{
      c.getCurrentTemplateComponent().getFullLabeledInputName("back")
    });
    setRefreshElementId(id);
    // If tryRenderHidden returns true, none of the visible markup below is written.
    if (tryRenderHidden($root$, c, id)) {
      return;
    }
    c.appendIndent();
    c.append("<h1>");
    // The heading is the application name, a colon and the message, for example "Tracker: Database
    // is read-only". It is escaped as one string, so markup in the message shows as text. A null
    // message prints as "null".
    c.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + ": " + ((String) c.getCurrentTemplateComponent().getTemplateVariables().get("message"))));
    c.append("</h1>");
    c.appendNewLine();
    c.appendIndent();
    c.append("<button");
    c.append(" cn=\"");
    // The cn attribute carries the ref path for "back", the widget name the click handler is
    // registered under.
    c.append(c.getCurrentTemplateComponent().getRefPath("back"));
    c.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(c);
    c.append(" id=\"");
    // checkId gets the key "id" and the labeled input name. Its result is HTML-escaped before it
    // goes into the attribute.
    c.append(HtmlStringUtil.html(c.checkId("id", c.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    c.append("\"");
    c.append(" class=\"jt-button\"");
    c.append(">Back</button>");
    c.appendNewLine();
  }

  /**
   * Empty: this page copies nothing from the request into template state.
   */
  protected void doPopulateBindings(Map<String, Object> $root$, PopulateParameters parameters) {
  }

  /**
   * When an action controller drives the component, it starts from a new empty StringHashMap.
   * Otherwise the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    if (action != null) {
      final Map<String, Object> $root$ = new StringHashMap<String, Object>();
      return $root$;
    }
    return super.initTemplateParameters();
  }

  /**
   * Inside a parent component, the old child registered under componentId is reused, or a new one
   * is created with componentId as its template name. Without a current component, a standalone
   * "MaintenanceInProgress" component is created. In every case the given parameters are then set
   * on it.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String componentId, Map<String, Object> parameters) {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(componentId);
      if (templateComponent == null) {
        templateComponent = new MaintenanceInProgress_RootHtmlTemplateComponent(currentTemplateComponent, componentId);
      }
    } else {
      templateComponent = new MaintenanceInProgress_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(parameters);
    return templateComponent;
  }
}
