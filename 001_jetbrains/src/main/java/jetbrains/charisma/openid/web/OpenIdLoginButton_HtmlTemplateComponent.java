/*
 * Renders one OpenID provider as a clickable icon link, and handles a click on it by starting that
 * provider's authorisation and redirecting the browser. renderTemplate and the click handler both
 * read the template parameter "loginButton" and cast it to OpenIdLoginButton, so the component has
 * to be created with that parameter set. The element id comes from the "openId_v2" widget, and
 * initEventHandlers registers the click event on that same widget. If any exception occurs during
 * the click, it is logged and a localized error message is sent back in place of the redirect.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class OpenIdLoginButton_HtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(OpenIdLoginButton_HtmlTemplateComponent.class);

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass as null; the two without a template name use "OpenIdLoginButton".
   */
  public OpenIdLoginButton_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdLoginButton_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenIdLoginButton_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdLoginButton_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdLoginButton_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdLoginButton", templateParameters);
  }

  public OpenIdLoginButton_HtmlTemplateComponent() {
    super(null, null, "OpenIdLoginButton");
  }

  /**
   * Registers one handler, for the click event of the "openId_v2" widget.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("openId_v2").getEventName("click"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {try {
          // Reads the provider URI from the "loginButton" parameter, passes it with true to
          // startAuthorisation, and wraps the result in a redirect response; a missing or wrongly
          // typed parameter throws here and is handled by the catch below.
          Widget.addCommandResponseSafe(OpenIdLoginButton_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(OpenIdLoginButton_HtmlTemplateComponent.this, OpenIdAuthorisator.startAuthorisation(((OpenIdLoginButton) OpenIdLoginButton_HtmlTemplateComponent.this.getTemplateParameters().get("loginButton")).getOpenIdProvider().getProviderUri(), true)));
        } catch (Exception ex) {
          if (log.isErrorEnabled()) {
            log.error("OpenID error: ", ex);
          }
          // explainException turns the exception into text, which fills the {0} placeholder of the
          // localized message.
          Widget.addCommandResponseSafe(OpenIdLoginButton_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(OpenIdLoginButton_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")). localizedMsg("OpenIdLoginButton.OpenID_error_{0}", new Object[]{OpenIdAuthorisator.explainException(ex)})));
        }}
      }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This id is registered as the refresh target and, through checkId, also becomes the anchor's
    // id attribute.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v2")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, no markup is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<a");
    // The cn attribute carries the reference path of the "openId_v2" widget.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId_v2"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v2")})));
    builderContext.append("\"");
    // The href does nothing by itself, so a click is served by the registered event handler rather
    // than by navigation.
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img");
    builderContext.append(" src=\"");
    // The icon URL is built from a class path resource of the provider and HTML-escaped; unlike in
    // the click handler, a missing "loginButton" parameter is not caught here.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(((OpenIdLoginButton) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("loginButton")).getOpenIdProvider().getIconClassPathUri(), true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // The icon is fixed at 48 by 48 pixels.
    builderContext.append(HtmlStringUtil.html(48));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(48));
    builderContext.append("\"");
    builderContext.append(" class=\"provider\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }
}
