/*
 * Renders the page shown for an outdated Internet Explorer. It writes a heading and an
 * explanation, an empty div with id "chromeFrame", links to other browsers, and a script that
 * loads the ChromeFrame installer and, once it has installed, sends the user onward. The
 * "returnTo" request parameter comes from the action into initTemplateParameters. There it is
 * converted to a String and filtered by returnToTarget. renderTemplate then reads the filtered
 * value back from the current component's parameters, both for the visible sentence and for the
 * script. A missing or rejected value is stored as null.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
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

  public void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Each increaseIndent is matched by a decreaseIndent where its element closes. Keep them paired
   * when editing, or every later line is indented wrongly.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h1>Unsupported Browser</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "You have requested" line is written only when a returnTo value survived filtering. The
    // value is HTML-escaped before it goes into the text.
    if ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo") != null) {
      builderContext.appendIndent();
      builderContext.append("You have requested ");
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo")));
      builderContext.append(".<br/>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("You are using an outdated version of Internet Explorer that has security issues and does not support global web standards. We will try to install ChromeFrame for your browser in a few seconds... ");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // CFInstall.check in the script below uses this id as its node, so the two must stay the same.
    builderContext.append("<div id=\"chromeFrame\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Anyway, we recommend that you ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.microsoft.com/windows/downloads/ie/getitnow.mspx"));
    builderContext.append("\">upgrade</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" your version of Internet Explorer ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("or choose any of the following up-to-date browsers: ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("www.mozilla.com/firefox/"));
    builderContext.append("\">Firefox</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("www.google.com/chrome"));
    builderContext.append("\">Chrome</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(".");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The lines between startContentBlock and endContentBlock form the "__JAVASCRIPT_CONTENT__"
    // block, kept apart from the HTML written above. The two calls must stay paired.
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
    // The Java-side null check is written out as a literal true or false. The browser's
    // conditional then uses the returnTo URL when one exists and otherwise goes back in history.
    // The URL passes through stringLiteral before it is placed between the double quotes.
    builderContext.append(Boolean.toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo") != null));
    builderContext.append(" ?\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo")));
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

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When an action is present, the map holds only "returnTo". The raw action parameter is
   * converted to a String by the "typeConvertManager" bean and then checked by returnToTarget, so
   * the key is present even when its value is null. Without an action, the superclass supplies the
   * parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("returnTo", returnToTarget((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("returnTo"), String.class.getName())));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Keeps returnTo in only two cases: a relative reference with no authority, or an http or https
   * URL whose host equals the request's server name, ignoring case. For example, "/issues/5" has
   * no scheme and no authority and is kept, while "//host/x" has an authority and is dropped. Any
   * other scheme, any other host, or a string that fails to parse as a URI reaches the final
   * return and yields null.
   */
  private static String returnToTarget(String returnTo) {
    if (returnTo == null) {
      return null;
    }
    try {
      URI uri = new URI(returnTo);
      String scheme = uri.getScheme();
      if (scheme == null) {
        return (uri.getRawAuthority() == null ? returnTo : null);
      }
      if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null && uri.getHost().equalsIgnoreCase(BaseApplication.getRequest().getServerName())) {
        return returnTo;
      }
    } catch (URISyntaxException e) {
    }
    return null;
  }

  /**
   * If a component is current, a child left under this name from an earlier build is reused when
   * the builder still holds one. Otherwise a new child is made under the current component. With
   * no current component, a standalone instance is created. In every case the given parameters are
   * then set on the result.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ChromeFrameInstall_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ChromeFrameInstall_RootHtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
