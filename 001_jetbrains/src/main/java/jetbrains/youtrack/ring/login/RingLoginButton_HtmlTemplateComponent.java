/*
 * Renders the Ring login button as an anchor whose href is the Ring login URL, wrapping a 48×48
 * provider image. The element id comes from the labeled input name "ringLogin" and is also set as
 * the refresh element id. When the template is rendered hidden, nothing else is written. The login
 * URL is fetched on each render through getLoginURLSafe, so a failing auth client is logged and
 * does not stop the page from rendering.
 */
package jetbrains.youtrack.ring.login;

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

public class RingLoginButton_HtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(RingLoginButton_HtmlTemplateComponent.class);


  /**
   * The constructors differ only in whether a TemplateActionController or a parent component is
   * supplied; a missing one is passed as null.
   */
  public RingLoginButton_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RingLoginButton_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RingLoginButton_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RingLoginButton_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name, the component is registered as "RingLoginButton".
   */
  public RingLoginButton_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RingLoginButton", templateParameters);
  }

  public RingLoginButton_HtmlTemplateComponent() {
    super(null, null, "RingLoginButton");
  }


  protected void renderTemplate(Map<String, Object> CONTEXT, TBuilderContext builderContext) {
    // The id parameter, if set, overrides the default built from the "ringLogin" labeled input
    // name, and the same value is also used for partial refreshes.
    String id = ((String) (ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringLogin")})));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component, it has written the output already, so rendering
    // stops here.
    if (tryRenderHidden(CONTEXT, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's reference path for "ringLogin".
    builderContext.append(((TemplateComponent) builderContext.getCurrentTemplateComponent()).getRefPath("ringLogin"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringLogin")})));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // The login URL is escaped because it goes into an attribute and may contain characters such
    // as &.
    builderContext.append(HtmlStringUtil.html(((RingLoginButton_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginURLSafe()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The image is served as a classpath resource; the true argument is passed through to UrlUtil
    // unchanged.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("img/jetbrains/youtrack/ring/ring-login.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(48)));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(48)));
    builderContext.append("\"");
    builderContext.append(" class=\"provider\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

  }

  /**
   * Asks the auth client for a login URL with both flags false and both remaining arguments null;
   * any exception is logged and null is returned instead of being thrown into the renderer.
   */
  private String getLoginURLSafe() {
    try {
      return ((AuthClientWrapper) ((AuthClientWrapper) (ServiceLocator.getBean("ringAuthClient")))).getLoginURL(false, false, null, null);
    } catch (Exception e) {
      if (this.log().isErrorEnabled()) {
        this.log().error("Can't get Ring login URL", e);
      }
    }
    return null;
  }

  private Log log() {
    return log;
  }

}
