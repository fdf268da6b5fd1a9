/*
 * Renders the "Unsupported Browser" error page inside the Error layout. It also emits a script
 * that loads CFInstall and, once ChromeFrame installs, sends the browser on.
 * initTemplateParameters builds the parameter map from the action's "returnTo" parameter, and
 * fillLayoutParameters supplies the layout's title and CSS class. renderTemplate reads "returnTo"
 * back from the current component's parameters. The target address is written into the script only
 * when isLocalUrl accepts it; otherwise the script falls back to window.history.back().
 */
package jetbrains.charisma.errors;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ChromeFrameInstall_RootHtmlTemplateComponent extends TemplateComponent {

  public ChromeFrameInstall_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChromeFrameInstall_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ChromeFrameInstall_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChromeFrameInstall_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ChromeFrameInstall_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChromeFrameInstall", templateParameters);
  }

  public ChromeFrameInstall_RootHtmlTemplateComponent() {
    super(null, null, "ChromeFrameInstall");
  }

  /**
   * Puts the page title and the root CSS class into the given map, overwriting any earlier values
   * under those keys.
   */
  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "| Outdated browser");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">Unsupported Browser</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // When no returnTo was supplied, the "You have requested" sentence is left out and the
    // paragraph starts straight with the warning text.
    if (((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo")) != null) {
      builderContext.append("You have requested ");
      // The requested address comes from a request parameter, so it passes through
      // HtmlStringUtil.html before it is written into the markup.
      builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo"))));
      builderContext.append(".<br/>");
    }
    builderContext.append("You are using an outdated version of Internet Explorer that has security issues and does not support global web standards. We will try to install ChromeFrame for your browser in a few seconds... </p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>Anyway, we recommend that you <a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.microsoft.com/windows/downloads/ie/getitnow.mspx"));
    builderContext.append("\">upgrade</a> your version of Internet Explorer or choose any of the following up-to-date browsers: <a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("www.mozilla.com/firefox/"));
    builderContext.append("\">Firefox</a>, <a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("www.google.com/chrome"));
    builderContext.append("\">Chrome</a>.</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The empty chromeFrame div is the element passed as node to CFInstall.check in the script
    // below.
    builderContext.append("<div><div id=\"chromeFrame\"></div></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything up to endContentBlock goes into the __JAVASCRIPT_CONTENT__ block rather than the
    // page body; the indent calls inside only shape the script text.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("jQuery.getScript(\"http://ajax.googleapis.com/ajax/libs/chrome-frame/1/CFInstall.min.js\", function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("CFInstall.check({node: \"chromeFrame\", oninstall: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("window.location.href = ");
    String returnTo = (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo");
    boolean redirect = returnTo != null && isLocalUrl(returnTo);
    // The literal true or false becomes the condition of a JavaScript ternary, so the choice
    // between going to the target and going back in history is made in the browser.
    builderContext.append(Boolean.toString(redirect));
    builderContext.append(" ?\"");
    // When redirect is false, null is passed in place of returnTo, so a rejected address is never
    // written into the script.
    builderContext.append(JsStringUtil.stringLiteral(redirect ? returnTo : null));
    builderContext.append("\" :window.history.back();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  private static boolean isLocalUrl(String url) {
    try {
      URI uri = new URI(url);
      String scheme = uri.getScheme();
      if (scheme == null) {
        return uri.getRawAuthority() == null;
      }
      // getHost is null when the authority is not a server-based host name, and the null check
      // rejects such a URI.
      String host = uri.getHost();
      return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
          && host != null && host.equalsIgnoreCase(BaseApplication.getRequest().getServerName());
    } catch (URISyntaxException e) {
      return false;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController  action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The raw "returnTo" action parameter is converted to a String through the
      // typeConvertManager bean. The new map holds only this key; without an action controller,
      // the base class supplies the parameters.
      MapSequence.fromMap(rootMap).put("returnTo", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("returnTo"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
