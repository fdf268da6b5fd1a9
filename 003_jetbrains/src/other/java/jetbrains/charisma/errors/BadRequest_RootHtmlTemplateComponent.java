/*
 * Renders the body of the malformed-URL error page: a heading, a plain Login link, an Issues link
 * and a Back button. Only Back has an event handler, and it answers with a redirect to the
 * previous page. The Issues link carries a ref path and id like a widget but also a real href, so
 * ordinary navigation reaches the issues template. Hidden rendering, parameter setup and reuse of
 * nested instances through getTemplateComponent follow the same pattern as the access-denied
 * component.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings({"SuspiciousMethodCalls", "unused"})
public class BadRequest_RootHtmlTemplateComponent extends TemplateComponent {
  // Constructors taking only a parent build nested instances; those taking a
  // TemplateActionController are used when the component is the root of a request.
  public BadRequest_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // With no name supplied, the template name is fixed to "BadRequest".
  public BadRequest_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadRequest", templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent() {
    super(null, null, "BadRequest");
  }

  protected void initEventHandlers() {
    // Only the "back" widget gets a handler; the "issues" link has a cn and id but no handler
    // here, so it relies on its href.
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BadRequest_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectBackResponse());
      }
    }));
  }

  // Every request for this component runs through a PerRequestTransactionExecutor set as its
  // executor.
  public void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> root, TBuilderContext _context___) {
    // The refresh id is resolved under the "id" key with the Back button's full labelled name as
    // the second argument, and recorded before anything is written.
    String id = ParameterUtil.getParameterString("id", _context___.getCurrentTemplateComponent().getFullLabeledInputName("back"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the visible markup below is skipped entirely.
    if (tryRenderHidden(root, _context___, id)) {
      return;
    }
    _context___.appendIndent();
    _context___.append("<h1>Can&#39;t access malformed URL.</h1>");
    _context___.appendNewLine();
    _context___.appendIndent();
    _context___.append("<h2 class=\"errorMenu\">");
    _context___.appendNewLine();
    // increaseIndent and the decreaseIndent after the links bracket the h2 contents, so the links
    // line sits one indent step deeper than the tags around it.
    _context___.increaseIndent();
    _context___.appendIndent();
    _context___.append("<a");
    _context___.append(" href=\"");
    // The Login link is a plain escaped href with no cn or id, so no event is sent for it.
    _context___.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
    _context___.append("\">Login</a>    <a");
    _context___.append(" cn=\"");
    _context___.append(_context___.getCurrentTemplateComponent().getRefPath("issues"));
    _context___.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context___);
    // The id is the escaped full labelled name of "issues", checked by checkId under the "id" key
    // like the other widgets.
    _context___.append(" id=\"");
    _context___.append(HtmlStringUtil.html(_context___.checkId("id", _context___.getCurrentTemplateComponent().getFullLabeledInputName("issues"))));
    _context___.append("\"");
    _context___.append(" href=\"");
    // The Issues href is built with "projectKey" as its second argument and escaped before
    // insertion.
    _context___.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey")));
    _context___.append("\">Issues</a>");
    _context___.appendNewLine();
    _context___.decreaseIndent();
    _context___.appendIndent();
    _context___.append("</h2>");
    _context___.appendNewLine();
    _context___.appendIndent();
    // The Back button uses the "back" label for its cn and id, matching the handler in
    // initEventHandlers and the refresh id.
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
  }

  protected void doPopulateBindings(Map<String, Object> root, PopulateParameters populateParameters) {
  }

  // An action-owned component starts from an empty StringHashMap; a nested instance, which has no
  // controller, uses whatever the base class returns.
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> root = new StringHashMap<String, Object>();
      return root;
    } else {
      return super.initTemplateParameters();
    }
  }

  // If a component is current, an earlier child with this template name is reused when present, or
  // else a new nested instance is made. With no current component a parentless root is built, and
  // the given parameters are set either way.
  public static TemplateComponent getTemplateComponent(TBuilderContext _context___, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = _context___.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = _context___.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new BadRequest_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new BadRequest_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
