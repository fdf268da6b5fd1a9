/*
 * Renders the OpenID part of the login form and starts OpenID authorisation from it. When the
 * openIdSettings entity has enabled set, renderTemplate emits a "more" link and a hidden panel.
 * The panel holds one icon link and one hidden provider-URI input for each enabled v1 provider, a
 * "less" link and a free-text OpenID field. Script follows that shows or hides the panel as the
 * page's "mode" history token changes. A provider icon click and the startAuthorisation server
 * call both end in startAuthorisation_, which redirects to the URL that OpenIdAuthorisator returns
 * or shows a localized error.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.openid.persistence.OpenIdProvidersContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class OpenId_v1_LoginForm_HtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(OpenId_v1_LoginForm_HtmlTemplateComponent.class);


  public OpenId_v1_LoginForm_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenId_v1_LoginForm_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenId_v1_LoginForm_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenId_v1_LoginForm_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors fix the template name to "OpenId_v1_LoginForm"; the others take the
   * name from the caller.
   */
  public OpenId_v1_LoginForm_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenId_v1_LoginForm", templateParameters);
  }

  public OpenId_v1_LoginForm_HtmlTemplateComponent() {
    super(null, null, "OpenId_v1_LoginForm");
  }


  /**
   * A provider's icon link starts the authorisation at that provider's URI; the link's p0 is the
   * provider id. startAuthorisation is bound to a server event here.
   */
  protected void initEventHandlers() {
    // Every per-provider icon link is the widget "openId_v1", so this one handler serves all of
    // them, and the clicked provider is told apart only by its p0 parameter.
    addEventHandler(new TemplateEventHandler(getWidget("openId_v1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // p0 holds the provider id written in renderTemplate. Each enabled v1 provider whose id
        // equals it starts authorisation with its own URI and isProviderURI set to true. If no id
        // matches, no response is added at all.
        for (OpenIdProvider provider : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v1()) {
          if (HtmlComponentUtil.getParameter(0, int.class).equals(provider.getId())) {
            startAuthorisation_(provider.getProviderUri(), true);
          }
        }
      }
    }));
    // This path reads the typed OpenID field instead of a provider id, and it passes isProviderURI
    // false further down.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_startAuthorisation")) {
      public void handle() {
        startAuthorisation();
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // When the flag is false nothing is emitted, not even the script block, so the script never
    // refers to widgets that were not rendered.
    if (PrimitiveAssociationSemantics.<Boolean>get((Entity) ServiceLocator.getBean("openIdSettings"), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      // Each widget is written with its ref path in cn and an id checked by checkId. The script
      // below finds moreOpenIdLink, moreOpenId and openId again by widget name through
      // Widget.getWidgetId.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("moreOpenIdLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moreOpenIdLink"))));
      builderContext.append("\"");
      builderContext.append(" class=\"moreOpenID\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OpenIdLoginForm.more_OpenID", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("moreOpenId"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moreOpenId"))));
      builderContext.append("\"");
      // The panel starts hidden. Only the history handler emitted further down shows it, when the
      // mode token is "openid".
      builderContext.append(" style=\"display: none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each enabled v1 provider gets one icon link and one hidden input. Both carry the provider
      // id as p0 and pass it to checkId, and that id is the value the click handler matches
      // against.
      for (OpenIdProvider provider : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v1()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId_v1"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The id is turned into text by typeConvertManager and HTML-escaped; the click handler
        // reads it back as an int parameter.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(provider.getId())));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1"), provider.getId())));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The icon path is a classpath resource, turned into a URI by UrlUtil and HTML-escaped
        // before it goes into src.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)));
        builderContext.append("\"");
        builderContext.append(" class=\"provider\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The name is built by getParameterStringWithPost with the same arguments that are passed
        // to registerInputValue for the value below. This makes the name attribute and the
        // registered provider-URI value share one key.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), false, provider.getId())));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId_v1_URL"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(provider.getId())));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), provider.getId())));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"hidden\" value=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(provider.getProviderUri()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), false, provider.getId()), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lessOpenIdLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lessOpenIdLink"))));
      builderContext.append("\"");
      builderContext.append(" class=\"lessOpenID\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OpenIdLoginForm.less_OpenID", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This is the field that startAuthorisation reads. An OpenID typed here, instead of an icon
      // click, takes the isProviderURI false path.
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(3));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input login-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // This decreaseIndent closes the increaseIndent opened after the panel's opening tag. The
      // indent calls must stay paired or all later output shifts.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the __JAVASCRIPT_CONTENT__ block rather than inline markup. lu is the
      // LoginFormUtil instance used to switch the ordinary login and password inputs.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var lu = charisma.LoginFormUtil.getInstance();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("var historyHandler = function (token) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // In "openid" mode the more link is hidden, the panel is shown, the login and password
      // inputs are disabled and focus moves to the OpenID field. Any other mode reverses each step
      // and focuses the login input. Both branches then remove highlighting from the login and
      // password inputs.
      builderContext.append("if (token.current == \"openid\") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      // Widget ids pass through JsStringUtil.stringLiteral because they are placed inside a
      // double-quoted JavaScript string.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.<TemplateComponent>getWidget(builderContext.getCurrentTemplateComponent(), "moreOpenIdLink"))));
      builderContext.append("\", [])).addClass(\"hidden\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.<TemplateComponent>getWidget(builderContext.getCurrentTemplateComponent(), "moreOpenId"))));
      builderContext.append("\", [])).show();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("lu.disableLoginInput();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("lu.disablePasswordInput();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.<TemplateComponent>getWidget(builderContext.getCurrentTemplateComponent(), "openId"))));
      builderContext.append("\", []).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.<TemplateComponent>getWidget(builderContext.getCurrentTemplateComponent(), "moreOpenId"))));
      builderContext.append("\", [])).hide();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("lu.enableLoginInput();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("lu.enablePasswordInput();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.<TemplateComponent>getWidget(builderContext.getCurrentTemplateComponent(), "moreOpenIdLink"))));
      builderContext.append("\", [])).removeClass(\"hidden\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("lu.loginInput.focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("lu.loginInput.unHighlight();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("lu.passwordInput.unHighlight();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The handler is registered under the "mode" key, so it runs on later history changes to
      // that key.
      builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"mode\", historyChanged: historyHandler});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("//Delay running after load");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This timed call runs the handler once, 10 ms later, with the mode already stored in
      // PageStateStore. A page opened in "openid" mode therefore starts with the panel visible and
      // the password login disabled.
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("historyHandler({current: Webr.util.PageStateStore.getInstance().get(\"mode\")});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 10);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
  }

  /**
   * The OpenID is read from the openId widget. A null or empty value shows the localized
   * "required" error and adds no redirect. Any other value goes to startAuthorisation_ with
   * isProviderURI false, unlike the icon click path, which passes true.
   */
  public void startAuthorisation() {
    String openId = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("openId")).getWidgetId(), String.class);
    if ((openId == null) || (openId.length() == 0)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdLoginForm_TemplateController.OpenID_is_required")));
    } else {
      startAuthorisation_(openId, false);
    }
  }

  /**
   * Both entry points end here. OpenIdAuthorisator.startAuthorisation supplies the redirect
   * target. Any exception it throws is logged at error level and turned into an error message
   * built from explainException, so the user stays on the form.
   */
  private void startAuthorisation_(String openId, boolean isProviderURI) {
    try {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, OpenIdAuthorisator.startAuthorisation(openId, isProviderURI)));
    } catch (Exception ex) {
      if (log.isErrorEnabled()) {
        log.error("OpenID error: ", ex);
      }
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdLoginForm_TemplateController.OpenID_error_{0}", OpenIdAuthorisator.explainException(ex))));
    }
  }

}
