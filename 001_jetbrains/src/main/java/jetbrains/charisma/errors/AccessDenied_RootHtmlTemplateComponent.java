/*
 * Renders the body of the access-denied error page and wires its three controls to navigation. The
 * controller in this package builds it inside an Error layout. Here fillLayoutParameters sets the
 * page title and classes, and renderTemplate writes the heading, a sentence with relogin and
 * issues links and the current login state, and a Back button. Each control carries a cn ref path
 * and an id, so a click reaches the handler that initEventHandlers registered for that widget
 * name. Relogin redirects to the logout URL, goToIssues redirects to the Issues template, and back
 * steps back in browser history.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AccessDenied_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller and parent component they take, and
   * any one not given goes to the base class as null. The two without a name use the template name
   * AccessDenied.
   */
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

  public AccessDenied_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AccessDenied", templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent() {
    super(null, null, "AccessDenied");
  }

  /**
   * The widget names "relogin", "goToIssues" and "back" are the same names written as cn and id in
   * renderTemplate. Rename both sides together, or the click no longer reaches its handler.
   */
  protected void initEventHandlers() {
    // Each handler answers through Widget.addCommandResponseSafe. The authentication manager is
    // looked up from the service locator when the click happens, not when the handler is
    // registered.
    addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(AccessDenied_RootHtmlTemplateComponent.this, ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("goToIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(AccessDenied_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId")));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(AccessDenied_RootHtmlTemplateComponent.this));
      }
    }));
  }

  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // Both keys are written into the map passed in. In the controller, that map is the same one
    // the Error layout was built with.
    MapSequence.fromMap(templateParameters).put("title", "| access denied");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error403");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">You have no permissions to view this page</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">Try to <a");
    // The cn attribute holds the component's ref path for relogin, and the id holds its full
    // labeled input name, checked through checkId and HTML-escaped. The href is
    // javascript:void(0), so the link does not navigate by itself and only the click handler acts.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("relogin"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("relogin"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">relogin</a>, go to <a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("goToIssues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("goToIssues"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">issues page</a> ");
    // Builds the login-state note. With no current resident it reads "(not logged in"; otherwise
    // it casts the persistent User class instance and shows "(logged in as 'Name'". The closing
    // parenthesis comes from the next append, and the whole note is HTML-escaped, so a name
    // containing markup shows as text.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(CurrentUserResidence.getResident(), null) ? "(not logged in" : "(logged in as '" + ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()) + "'")));
    builderContext.append("), or contact your system administrator.</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Back</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appends an empty string, so this step only adds an indented blank line at the end of the
    // body.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  protected Map<String, Object> initTemplateParameters() {
    // When an action controller is present, a new empty string-keyed map is returned in place of
    // the inherited parameters; without one, the base class supplies them.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
