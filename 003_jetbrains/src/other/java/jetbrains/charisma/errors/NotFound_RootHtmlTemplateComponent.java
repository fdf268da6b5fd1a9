/*
 * Renders a not-found page. It has a heading that says whether the current user is logged in and
 * under which visible name, an error menu with "Log in" and "Issues" links, and a Back button.
 * initEventHandlers registers three click handlers under the widget names "login", "issues" and
 * "back". renderTemplate writes the same names into each element's cn and id attributes. Each
 * handler queues a JS redirect response: to the LoginForm template, to the Issues template, or
 * back. The static getTemplateComponent either reuses a child component already held by the
 * builder context or creates a new one.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NotFound_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors only choose which of action controller and parent component to set. They pass
   * null for the one that is absent.
   */
  public NotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * When no name is given, the template name defaults to "NotFound".
   */
  public NotFound_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotFound", templateParameters);
  }

  public NotFound_RootHtmlTemplateComponent() {
    super(null, null, "NotFound");
  }

  protected void initEventHandlers() {
    // A click on "login" redirects to the URI of the "LoginForm" template, with an empty second
    // argument.
    this.addEventHandler(new TemplateEventHandler(getWidget("login").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotFound_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
      }
    }));
    // A click on "issues" redirects to the "Issues" template URI, with "projectKey" passed as the
    // second argument.
    this.addEventHandler(new TemplateEventHandler(getWidget("issues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotFound_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
      }
    }));
    // A click on "back" queues a JS redirect-back response.
    this.addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotFound_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectBackResponse());
      }
    }));
  }

  protected void createExecutor() {
    // Each call installs a new PerRequestTransactionExecutor as this component's executor.
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Empty: no work is done before rendering.
   */
  protected void doBeforeRender(TBuilderContext c) {
  }

  protected void renderTemplate(final Map<String, Object> $root$, TBuilderContext c) {
    // The id is resolved through ParameterUtil from the back button's full labeled input name. It
    // becomes the refresh element id.
    String id = ParameterUtil.getParameterString("id", new Object[]{
      c.getCurrentTemplateComponent().getFullLabeledInputName("back")
    });
    setRefreshElementId(id);
    // If tryRenderHidden returns true, none of the visible markup below is written.
    if (tryRenderHidden($root$, c, id)) {
      return;
    }
    c.appendIndent();
    c.append("<h1>This page was not found! You are ");
    // When the resident equals null by EntityOperations.equals, the text is "not logged in".
    // Otherwise the resident is read as a User and its visible name is shown, for example "logged
    // in as 'admin'". The whole phrase is HTML-escaped.
    c.append(HtmlStringUtil.html(EntityOperations.equals(CurrentUserResidence.getResident(), null) ? "not logged in" : "logged in as '" + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()) + "'"));
    c.append(".</h1>");
    c.appendNewLine();
    c.appendIndent();
    c.append("<h2 class=\"errorMenu\">");
    c.appendNewLine();
    // The indent is raised for the two links and lowered before "</h2>", so the calls must stay
    // balanced.
    c.increaseIndent();
    c.appendIndent();
    c.append("<a");
    c.append(" cn=\"");
    c.append(c.getCurrentTemplateComponent().getRefPath("login"));
    c.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(c);
    c.append(" id=\"");
    // checkId gets the key "id" and the "login" labeled input name, and its result is escaped for
    // the attribute.
    c.append(HtmlStringUtil.html(c.checkId("id", c.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    c.append("\"");
    c.append(" class=\"errorLogin\"");
    // The href is a no-op, so the link's effect comes from the "login" click handler's redirect.
    // The spaces separate the two links.
    c.append(" href=\"javascript:void(0)\">Log in</a>    <a");
    c.append(" cn=\"");
    c.append(c.getCurrentTemplateComponent().getRefPath("issues"));
    c.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(c);
    c.append(" id=\"");
    // The id for the Issues link comes from checkId with the "issues" labeled input name.
    c.append(HtmlStringUtil.html(c.checkId("id", c.getCurrentTemplateComponent().getFullLabeledInputName("issues"))));
    c.append("\"");
    c.append(" href=\"javascript:void(0)\">Issues</a>");
    c.appendNewLine();
    c.decreaseIndent();
    c.appendIndent();
    c.append("</h2>");
    c.appendNewLine();
    c.appendIndent();
    c.append("<button");
    c.append(" cn=\"");
    // The Back button is built the same way as on the maintenance page, with cn set to the "back"
    // ref path.
    c.append(c.getCurrentTemplateComponent().getRefPath("back"));
    c.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(c);
    c.append(" id=\"");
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
   * With an action controller present, it starts from a new empty StringHashMap. Otherwise it
   * defers to the superclass.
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
   * is created with that id as its template name. Without a current component, a standalone
   * "NotFound" component is created. In every case the parameters are then set on it.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String componentId, Map<String, Object> parameters) {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(componentId);
      if (templateComponent == null) {
        templateComponent = new NotFound_RootHtmlTemplateComponent(currentTemplateComponent, componentId);
      }
    } else {
      templateComponent = new NotFound_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(parameters);
    return templateComponent;
  }
}
