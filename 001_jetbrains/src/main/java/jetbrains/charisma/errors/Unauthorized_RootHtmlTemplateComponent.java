/*
 * Renders the "Unauthorized" error page, which tells the user to authorize and offers a relogin
 * link and a back link. renderTemplate writes anchors whose cn attribute and id come from the
 * "relogin" and "back" widgets. initEventHandlers routes clicks on those widgets to a redirect to
 * the logout URL and to a browser history-back response. Entering the page saves the forwarded URL
 * through SecurityUtil. fillLayoutParameters supplies the page title and the root CSS class for
 * the layout.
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

public class Unauthorized_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component form with no action controller of its own.
   */
  public Unauthorized_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller with no parent component.
   */
  public Unauthorized_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the template name "Unauthorized" when the caller gives none.
   */
  public Unauthorized_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Unauthorized", templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent() {
    super(null, null, "Unauthorized");
  }

  /**
   * Bound to the "relogin" and "back" widgets. The anchors rendered in renderTemplate must carry
   * those widgets' ref paths and ids, or clicks never reach these handlers.
   */
  protected void initEventHandlers() {
    // A relogin click sends the browser to the logout URL provided by the authentication manager.
    addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          @Override
          public void invoke() {
            Widget.addCommandResponseSafe(Unauthorized_RootHtmlTemplateComponent.this,
                BaseHtmlTemplate.redirect(Unauthorized_RootHtmlTemplateComponent.this,
                    ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
          }
        }));
    // A back click returns to the previous page in the browser history.
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          @Override
          public void invoke() {
            Widget.addCommandResponseSafe(Unauthorized_RootHtmlTemplateComponent.this,
                BaseHtmlTemplate.historyBack(Unauthorized_RootHtmlTemplateComponent.this));
          }
        }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title message receives the builder context and the HTML-escaped application name as its
    // arguments.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Unauthorized.{YouTrack}_|_Unauthorized", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    // "errorPage" matches the CSS class prefix used by the title and the back link in
    // renderTemplate.
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  protected void onEnter() {
    SecurityUtil.saveForwardedUrl();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_should_authorize_before_accessing_this_page", new Object[0])));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Unauthorized.Try_to_{relogin}{conditional__not_logged_in}{conditional__logged_in_as_user_name}_or_contact_your_system_administrator", builderContext, new Object[]{(_FunctionTypes._void_P1_E0<TBuilderContext>) new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute carries the widget's ref path, and the id is built from its full
        // labeled input name and then HTML-escaped.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("relogin"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(
            builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("relogin")})
        ));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Unauthorized.relogin", builderContext, new Object[0]);
        builderContext.append("</a>");
      }
    }, EntityOperations.equals(CurrentUserResidence.getResident(), null), (_FunctionTypes._void_P1_E0<TBuilderContext>) new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("&nbsp;");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Unauthorized._not_logged_in", builderContext, new Object[0]);
        builderContext.append("");
      }
    }, !EntityOperations.equals(CurrentUserResidence.getResident(), null), (_FunctionTypes._void_P1_E0<TBuilderContext>) new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("&nbsp;");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Unauthorized._logged_in_as_{user_name}", builderContext, new Object[]{HtmlStringUtil.html(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())))});
        builderContext.append("");
      }
    }});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The back link follows the same cn/id pattern as relogin, and its href does nothing, so
    // navigation happens only through the click handler.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(
        builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})
    ));
    builderContext.append("\"");
    builderContext.append(" class=\"errorPage__back\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    // Indents the localized "Back" label one level inside the anchor, and the indent is undone
    // before the closing tag.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  /**
   * When an action controller is present, the component starts from an empty StringHashMap instead
   * of the parameters the superclass would supply.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
