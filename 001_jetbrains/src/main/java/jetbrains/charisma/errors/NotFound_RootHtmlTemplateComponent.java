/*
 * Renders the 404 page: a heading, a line saying whether and as whom the user is logged in, and a
 * paragraph of links. On entry it records the forwarded request URL through SecurityUtil before
 * anything is rendered. Three widgets, "back", "login" and "issues", are each rendered as an
 * anchor whose cn and id derive from the widget name. Clicks on them go to the matching handlers:
 * history back, a redirect to the authentication manager's logout URL, and a redirect to the
 * Issues template URI. fillLayoutParameters gives the layout a localized title and the
 * 404-specific root classes.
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
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NotFound_RootHtmlTemplateComponent extends TemplateComponent {


  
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

  public NotFound_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotFound", templateParameters);
  }

  public NotFound_RootHtmlTemplateComponent() {
    super(null, null, "NotFound");
  }
  
  /**
   * Click handlers are looked up by widget name. "login", "issues" and "back" must match the ref paths
   * rendered by the anchors in renderTemplate, or the handler will not fire.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("login").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "login" link redirects to the logout URL from the authentication manager, not to a
        // login URL.
        Widget.addCommandResponseSafe(NotFound_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NotFound_RootHtmlTemplateComponent.this, ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("issues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Builds the URI of the "Issues" html template with "folderId" as the second argument,
        // then redirects there.
        Widget.addCommandResponseSafe(NotFound_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NotFound_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId")));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same Back behaviour as the anchor labeled "back": a history-back command added to this
        // component's response.
        Widget.addCommandResponseSafe(NotFound_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(NotFound_RootHtmlTemplateComponent.this));
      }
    }));
  }
  
  public void fillLayoutParameters(final Map<String, Object> templateParameters, TBuilderContext ___pw___) {
    // The application name is HTML-escaped and passed as the argument of the localized title
    // pattern.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotFound.{YouTrack}_|_404_-_not_found", ___pw___, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
    // Two classes: the shared error-page class plus a 404-specific one.
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error404");
  }
  
  protected void onEnter() {
    // Runs on entering the page, so the URL that was not found is handed to the security navigator
    // before rendering.
    SecurityUtil.saveForwardedUrl();
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext ___pw___) {
    ___pw___.appendIndent();
    ___pw___.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.This_page_was_not_found", ___pw___);
    ___pw___.append("</h1>");
    ___pw___.appendNewLine();
    ___pw___.appendIndent();
    ___pw___.append("<p class=\"error-text\">");
    ___pw___.appendNewLine();
    ___pw___.increaseIndent();
    // A null resident is treated as anonymous, which selects the "not logged in" text. Otherwise
    // the user's visible name fills the {user_name} placeholder.
    if (EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.You_are_not_logged_in", ___pw___);
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.You_are_logged_in_as_{user_name}", ___pw___, HtmlStringUtil.html(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident()))));
    }
    // Undoes the increaseIndent after the opening tag so the closing tag lines up with it.
    ___pw___.decreaseIndent();
    ___pw___.appendIndent();
    ___pw___.append("</p>");
    ___pw___.appendNewLine();
    ___pw___.appendIndent();
    ___pw___.append("<p class=\"errorPage__text\">");
    ___pw___.appendNewLine();
    ___pw___.increaseIndent();
    ___pw___.appendIndent();
    ___pw___.append("<a");
    ___pw___.append(" cn=\"");
    // Ref path for "back"; it must match the widget name used when registering the click handler.
    ___pw___.append(___pw___.getCurrentTemplateComponent().getRefPath("back"));
    ___pw___.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(___pw___);
    ___pw___.append(" id=\"");
    ___pw___.append(HtmlStringUtil.html(___pw___.checkId("id", ___pw___.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    ___pw___.append("\"");
    ___pw___.append(" class=\"errorPage__link-with-rborder\"");
    ___pw___.append(" href=\"");
    ___pw___.append(HtmlStringUtil.html("javascript:void(0)"));
    ___pw___.append("\">");
    ___pw___.appendNewLine();
    ___pw___.increaseIndent();
    ___pw___.appendIndent();
    ___pw___.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back")));
    ___pw___.appendNewLine();
    ___pw___.decreaseIndent();
    ___pw___.appendIndent();
    ___pw___.append("</a>");
    ___pw___.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.{Log_in}_{Issues}", ___pw___, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // Renders the {Log_in} placeholder of the localized sentence. The callbacks are passed in
      // the order the placeholders appear in the key: login first, then issues.
      public void invoke(TBuilderContext ___pw___) {
        ___pw___.appendIndent();
        ___pw___.append("<a");
        ___pw___.append(" cn=\"");
        // The ref path ties this anchor to the "login" click handler.
        ___pw___.append(___pw___.getCurrentTemplateComponent().getRefPath("login"));
        ___pw___.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(___pw___);
        ___pw___.append(" id=\"");
        ___pw___.append(HtmlStringUtil.html(___pw___.checkId("id", ___pw___.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
        ___pw___.append("\"");
        ___pw___.append(" class=\"errorPage__link-with-rborder\"");
        // The href is a literal written unescaped here, unlike the Back anchor, which routes the
        // same literal through html(); both produce the same text.
        ___pw___.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.Log_in", ___pw___);
        ___pw___.append("</a>");
        ___pw___.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // Renders the {Issues} placeholder. This anchor has no class attribute, unlike the other two
      // links.
      public void invoke(TBuilderContext ___pw___) {
        ___pw___.appendIndent();
        ___pw___.append("<a");
        ___pw___.append(" cn=\"");
        ___pw___.append(___pw___.getCurrentTemplateComponent().getRefPath("issues"));
        ___pw___.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(___pw___);
        ___pw___.append(" id=\"");
        ___pw___.append(HtmlStringUtil.html(___pw___.checkId("id", ___pw___.getCurrentTemplateComponent().getFullLabeledInputName("issues"))));
        ___pw___.append("\"");
        ___pw___.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.Issues", ___pw___);
        ___pw___.append("</a>");
        ___pw___.appendNewLine();
      }
    });
    // Matches the increaseIndent after the second paragraph's opening tag.
    ___pw___.decreaseIndent();
    ___pw___.appendIndent();
    ___pw___.append("</p>");
    ___pw___.appendNewLine();
  }
  
  @Override
  protected Map<String, Object> initTemplateParameters() {
    // As in the other error pages, a non-null action controller gets a new empty map instead of
    // the inherited parameters.
    if (templateActionController != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
