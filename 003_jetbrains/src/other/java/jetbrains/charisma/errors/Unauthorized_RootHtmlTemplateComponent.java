/*
 * Renders the body of the "Unauthorized" page and handles its two controls. A "relogin" link
 * redirects to the LoginForm template when clicked, and a "Back" button sends a redirect-back
 * response. renderTemplate writes each control with a cn ref path and an id derived from the same
 * widget names that initEventHandlers looks up. It also shows the current user's visible name, or
 * notes that no one is logged in. The constructors differ only in which of action controller,
 * parent and parameters they pass on. getTemplateComponent reuses the current parent's previous
 * child of the same ref name, or else creates a new component.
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Unauthorized_RootHtmlTemplateComponent extends TemplateComponent {

  public Unauthorized_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Unauthorized_RootHtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Unauthorized", templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent() {
    super(null, null, "Unauthorized");
  }

  @Override
  protected void initEventHandlers() {
    // The widget names "relogin" and "back" must match the names used for the cn and id attributes
    // in renderTemplate; renaming one side alone breaks the click wiring.
    addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Answers the click with a script redirect to the LoginForm template URI, passing an empty
        // second argument.
        Unauthorized_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Answers the click with a script response that sends the browser back.
        Unauthorized_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectBackResponse());
      }
    }));
  }

  protected void createExecutor() {
    // Event handling for this page runs through a per-request transaction executor.
    this.executor = new PerRequestTransactionExecutor();
  }


  /**
   * No preparation is needed before rendering.
   */
  protected void doBeforeRender(TBuilderContext cx) {
  }

  protected void renderTemplate(final Map<String, Object> params, final TBuilderContext cx) {

    cx.appendIndent();
    cx.append("<h1>You should authorize before accessing this page!</h1>");
    cx.appendNewLine();

    cx.appendIndent();
    cx.append("<h2 class=\"errorMenu\">");
    cx.append("Try to ");
    {
      cx.append("<a");
      cx.append(" cn=\"");
      // The cn attribute carries this component's ref path for "relogin", which ties the anchor to
      // the click handler registered above.
      cx.append(cx.getCurrentTemplateComponent().getRefPath("relogin"));
      cx.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(cx);
      cx.append(" id=\"");
      // The id is checked by the context and HTML-escaped before it is written.
      cx.append(HtmlStringUtil.html(cx.checkId("id", cx.getCurrentTemplateComponent().getFullLabeledInputName("relogin"))));
      cx.append("\"");
      {
        cx.append(" href=\"");
        // The href does nothing by itself, so the click handler decides what happens.
        cx.append("javascript:void(0)");
        cx.append("\"");
      }
      cx.append(">");
      cx.append("relogin");
      cx.append("</a>");
    }
    cx.append(" ");
    // With no resident this writes "(not logged in"; otherwise it writes "(logged in as 'Ann'" for
    // a user whose visible name is Ann. Both forms are closed by the ")" on the next line, and the
    // text is HTML-escaped.
    cx.append(HtmlStringUtil.html(EntityOperations.equals(CurrentUserResidence.getResident(), null) ? "(not logged in" : "(logged in as '" + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()) + "'"));
    cx.append(") or contact your system administrator.");
    cx.append("</h2>");
    cx.appendNewLine();

    cx.appendIndent();
    cx.append("<button");
    cx.append(" cn=\"");
    // Same wiring as the relogin link, using the "back" widget name.
    cx.append(cx.getCurrentTemplateComponent().getRefPath("back"));
    cx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(cx);
    cx.append(" id=\"");
    cx.append(HtmlStringUtil.html(cx.checkId("id", cx.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    cx.append("\"");
    cx.append(" class=\"jt-button\"");
    cx.append(">");
    cx.append("Back");
    cx.append("</button>");
    cx.appendNewLine();

    cx.appendIndent();
    cx.appendNewLine();

  }

  /**
   * The page has no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> oldParams, PopulateParameters parameters) {
  }

  /**
   * When an action controller is present the page starts with an empty parameter map; otherwise
   * the base class supplies the defaults.
   */
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    if (action == null) {
      return super.initTemplateParameters();
    }
    Map<String, Object> rootMap = new StringHashMap<>();
    return rootMap;
  }

  /**
   * Reuses the previous child of the current parent under refName when one exists; a component
   * with no current parent is always new. In every case the given params replace its parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext cx, String refName, Map<String, Object> params) {
    TemplateComponent parent = cx.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parent != null) {
      templateComponent = cx.getOldChildTemplateComponent(refName);
      if (templateComponent == null) {
        templateComponent = new Unauthorized_RootHtmlTemplateComponent(parent, refName);
      }
    } else {
      templateComponent = new Unauthorized_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(params);
    return templateComponent;
  }
}
