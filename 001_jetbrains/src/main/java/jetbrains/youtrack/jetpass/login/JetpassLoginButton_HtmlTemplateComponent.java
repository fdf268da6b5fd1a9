/*
 * Renders the login button: a link to the remote login URL holding a 48 by 48 icon. The element id
 * comes from the "id" parameter, or defaults to the labeled input name "jetpassLogin", and is
 * registered as the refresh element. A hidden render can end the method before any markup is
 * written. The login URL is fetched fresh on every render through the shared client wrapper bean;
 * if that fails the error is logged and null is passed to the href instead of breaking the page.
 */
package jetbrains.youtrack.jetpass.login;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class JetpassLoginButton_HtmlTemplateComponent extends TemplateComponent {

  protected static Log log = LogFactory.getLog(JetpassLoginButton_HtmlTemplateComponent.class);

  /**
   * The constructors only forward to TemplateComponent; those given no name use
   * "JetpassLoginButton".
   */
  public JetpassLoginButton_HtmlTemplateComponent(TemplateComponent parentElement, String varName, Map<String, Object> templateParameters) {
    super(null, parentElement, varName, templateParameters);
  }

  public JetpassLoginButton_HtmlTemplateComponent(TemplateComponent parentElement, String varName) {
    super(null, parentElement, varName);
  }

  public JetpassLoginButton_HtmlTemplateComponent(TemplateActionController actionController, String rootElementName, Map<String, Object> templateParameters) {
    super(actionController, null, rootElementName, templateParameters);
  }

  public JetpassLoginButton_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentElement, String varName, Map<String, Object> templateParameters) {
    super(actionController, parentElement, varName, templateParameters);
  }

  public JetpassLoginButton_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JetpassLoginButton", templateParameters);
  }

  public JetpassLoginButton_HtmlTemplateComponent() {
    super(null, null, "JetpassLoginButton");
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParams, TBuilderContext builder) {

    final String id = ParameterUtil.getParameterString("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("jetpassLogin"));

    // Set before the hidden check, so the refresh id is registered on both paths.
    setRefreshElementId(id);

    // When tryRenderHidden reports true, none of the markup below is written.
    if (tryRenderHidden(templateParams, builder, id)) {
      return;
    }

    builder.appendIndent();

    builder.append("<a");
    builder.append(" cn=\"");
    // The cn attribute carries the component's ref path for "jetpassLogin".
    builder.append(builder.getCurrentTemplateComponent().getRefPath("jetpassLogin"));
    builder.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builder);

    {
      builder.append(" id=\"");
      builder.append(HtmlStringUtil.html(builder.checkId("id", builder.getCurrentTemplateComponent().getFullLabeledInputName("jetpassLogin"))));
      builder.append("\"");
    }
    builder.append(" href=\"");
    // The current component is cast back to this class to reach the private getLoginURLSafe; the
    // URL is escaped for use inside an attribute.
    builder.append(HtmlStringUtil.html(((JetpassLoginButton_HtmlTemplateComponent) builder.getCurrentTemplateComponent()).getLoginURLSafe()));
    builder.append("\">");
    builder.appendNewLine();
    builder.increaseIndent();

    builder.appendIndent();

    builder.append("<img src=\"");
    builder.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/jetpass/jet_icon.png", true)));
    builder.append("\"");

    // The icon size is fixed at 48 by 48.
    builder.append(" width=\"");
    builder.append(HtmlStringUtil.html(Integer.valueOf(48)));
    builder.append("\"");
    builder.append(" height=\"");
    builder.append(HtmlStringUtil.html(Integer.valueOf(48)));
    builder.append("\"");

    builder.append(" class=\"provider\"");

    builder.append("/>");
    builder.appendNewLine();
    builder.decreaseIndent();
    builder.appendIndent();
    builder.append("</a>");
    builder.appendNewLine();
  }

  /**
   * Asks for a plain login URL: no renew, no gateway, no message. Any exception, including one
   * from applying the connection settings, is logged as an error and gives null.
   */
  private String getLoginURLSafe() {
    String loginURL = null;
    try {
      final AuthClientWrapper authClient = ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient"));
      loginURL = authClient.getLoginURL(false, false, null);
    } catch (final Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't get JetPass login URL", e);
      }
    }
    return loginURL;
  }
}
