/*
 * Renders a fragment that checks the visitor's browser. Without JavaScript it shows a localized
 * "incompatible browser" heading inside a noscript block. With JavaScript it emits a deferred
 * script that sets two redirect URLs on the client-side Webr.util.CheckBrowser object and then
 * calls its check(). The constructors only pass arguments through to TemplateComponent; the ones
 * that take neither a controller nor a parent fix the template name to "BrowserChecker". All
 * output goes through the TBuilderContext given to renderTemplate.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BrowserChecker_HtmlTemplateComponent extends TemplateComponent {
  public BrowserChecker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public BrowserChecker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public BrowserChecker_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public BrowserChecker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BrowserChecker_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BrowserChecker", templateParameters);
  }
  public BrowserChecker_HtmlTemplateComponent() {
    super(null, null, "BrowserChecker");
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<noscript>");
    builderContext.appendNewLine();
    // This indent increase is matched by the decrease after the heading, so the h3 is nested one
    // level deeper than the noscript tags.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h3 class=\"tag13\">");
    // The localized message is HTML-escaped before it is appended, so markup characters in a
    // translation are shown as text and cannot break the heading.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Header.IncompatibleBrowser")));
    builderContext.append("</h3>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</noscript>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    // DEFER_STRING goes inside the opening script tag, before the closing ">", so it becomes an
    // attribute of that tag.
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.ERROR_URL = \"");
    // The server-side URI of the "UnsupportedBrowser" template is escaped for a JavaScript string;
    // the "?returnTo=" + window.location suffix is added in the browser at run time, so the
    // redirect points back to the current page.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("UnsupportedBrowser", "")));
    builderContext.append("\" + \"?returnTo=\" + window.location;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.CheckBrowser.CHROME_FRAME_INSTALL_URL = \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("ChromeFrameInstall", "")));
    builderContext.append("\" + \"?returnTo=\" + window.location;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // check() runs only after both URL properties have been assigned, so it can already read them.
    builderContext.append("Webr.util.CheckBrowser.check();");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }
}
