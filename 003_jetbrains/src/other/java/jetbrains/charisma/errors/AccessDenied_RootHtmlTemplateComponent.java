/*
 * Renders the body of the access-denied error page and handles the three clicks it offers. The
 * controller's Action nests this component inside an error layout. renderTemplate then writes a
 * heading, a relogin link, an issues-page link and a Back button into the builder context. Each of
 * these is tagged with a ref path and an id built from its widget label, so that the handlers
 * registered in initEventHandlers can pick up its click. The relogin and issues handlers answer
 * with JavaScript redirects to other templates, Back answers with a redirect to the previous page,
 * and the text also shows whether a user is resident and under which visible name.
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

@SuppressWarnings({"SuspiciousMethodCalls", "unused"})
public class AccessDenied_RootHtmlTemplateComponent extends TemplateComponent {
  // Constructors that take a parent but no action controller build nested instances, as
  // getTemplateComponent does; those that take a TemplateActionController serve as the root of a
  // request.
  public AccessDenied_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // With no name supplied, the template name is fixed to "AccessDenied".
  public AccessDenied_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AccessDenied", templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent() {
    super(null, null, "AccessDenied");
  }

  // Each handler is keyed by the click event of a widget labelled "relogin", "goToIssues" or
  // "back". These labels must match the ones renderTemplate passes to getRefPath and
  // getFullLabeledInputName, or a click would reach no handler.
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("goToIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The Issues redirect is built with "projectKey" as its second argument, while the login
        // redirect passes an empty string.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Qualified with the outer class to reach the component from inside the anonymous
        // callback; the unqualified calls above resolve to the same enclosing instance.
        AccessDenied_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectBackResponse());
      }
    }));
  }

  // Every request for this component runs through a PerRequestTransactionExecutor; renderTemplate
  // reads the resident user's persistent entity while running under it.
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext _context___) {
  }

  protected void renderTemplate(Map<String, Object> root, TBuilderContext _context___) {
    // The refresh element id comes from ParameterUtil under the "id" key, with the Back button's
    // full labelled name as the second argument, and is recorded before any output.
    String id = ParameterUtil.getParameterString("id", _context___.getCurrentTemplateComponent().getFullLabeledInputName("back"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, it has already dealt with the output, so none of the
    // visible markup below is written.
    if (tryRenderHidden(root, _context___, id)) {
      return;
    }
    _context___.appendIndent();
    _context___.append("<h1>You have no access rights to view this page!</h1>");
    _context___.appendNewLine();
    _context___.appendIndent();
    _context___.append("<h2 class=\"errorMenu\">Try to <a");
    _context___.append(" cn=\"");
    // The cn attribute carries the widget's ref path and the id attribute its escaped full
    // labelled name; this pairing lets a client click be matched to the handler for "relogin".
    _context___.append(_context___.getCurrentTemplateComponent().getRefPath("relogin"));
    _context___.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context___);
    _context___.append(" id=\"");
    _context___.append(HtmlStringUtil.html(_context___.checkId("id", _context___.getCurrentTemplateComponent().getFullLabeledInputName("relogin"))));
    _context___.append("\"");
    _context___.append(" href=\"javascript:void(0)\">relogin</a>, go to <a");
    _context___.append(" cn=\"");
    _context___.append(_context___.getCurrentTemplateComponent().getRefPath("goToIssues"));
    _context___.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context___);
    _context___.append(" id=\"");
    _context___.append(HtmlStringUtil.html(_context___.checkId("id", _context___.getCurrentTemplateComponent().getFullLabeledInputName("goToIssues"))));
    _context___.append("\"");
    _context___.append(" href=\"javascript:void(0)\">issues page</a> ");
    // With no resident user the text reads "(not logged in". Otherwise the resident is taken as a
    // UserImpl and its visible name is quoted, for example "(logged in as 'admin'". The closing
    // parenthesis comes from the next append, and the whole string is HTML-escaped so the name
    // cannot add markup.
    _context___.append(HtmlStringUtil.html(EntityOperations.equals(CurrentUserResidence.getResident(), null) ? "(not logged in" : "(logged in as \'" + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()) + "\'"));
    _context___.append("), or contact your system administrator.</h2>");
    _context___.appendNewLine();
    _context___.appendIndent();
    // The Back button uses the same cn and id scheme as the links, under the label "back" that the
    // refresh id above also defaults to.
    _context___.append("<button");
    _context___.append(" cn=\"");
    _context___.append(_context___.getCurrentTemplateComponent().getRefPath("back"));
    _context___.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context___);
    _context___.append(" id=\"");
    _context___.append(HtmlStringUtil.html(_context___.checkId("id", _context___.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    _context___.append("\"");
    _context___.append(" class=\"jt-button\"");
    _context___.append(">Back</button>");
    _context___.appendNewLine();
    _context___.appendIndent();
    _context___.append("");
    _context___.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> root, PopulateParameters populateParameters) {
  }

  // A component owned by an action controller starts from an empty StringHashMap; a nested
  // instance, which has no controller, uses whatever the base class returns.
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> root = new StringHashMap<String, Object>();
      return root;
    } else {
      return super.initTemplateParameters();
    }
  }

  // If a component is current, the child of the same template name left from an earlier render is
  // reused when present; otherwise a new nested instance is made. With no current component, a
  // parentless root is built. The given parameters are set in every case.
  public static TemplateComponent getTemplateComponent(TBuilderContext _context___, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = _context___.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = _context___.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new AccessDenied_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new AccessDenied_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
