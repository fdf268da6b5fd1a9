/*
 * Renders an HTML error page that tells the user their browser is unsupported.
 * fillLayoutParameters gives the surrounding layout a localized title and a root CSS class.
 * renderTemplate writes a heading and a paragraph through the builder context, with all wording
 * taken from the localizer bean. When an action controller is present, initTemplateParameters
 * copies the optional "returnTo" action parameter into the template parameters, and renderTemplate
 * later reads it from the current template component.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UnsupportedBrowser_RootHtmlTemplateComponent extends TemplateComponent {
  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fieldName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, fieldName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fieldName) {
    super(null, parentTemplateComponent, fieldName);
  }

  /**
   * Only the constructors that take a TemplateActionController give initTemplateParameters a
   * controller to read "returnTo" from.
   */
  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, String fieldName, Map<String, Object> templateParameters) {
    super(templateActionController, null, fieldName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String fieldName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, fieldName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Top-level form: no parent and no controller, with the field name fixed to
    // "UnsupportedBrowser".
    super(null, null, "UnsupportedBrowser", templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent() {
    super(null, null, "UnsupportedBrowser");
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The application name is HTML-escaped before it fills the title message, so any markup
    // characters in it come out as text.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnsupportedBrowser.{YouTrack}_|_commit_not_found", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UnsupportedBrowser.Unsupported_Browser", builderContext);
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    builderContext.appendNewLine();
    // Indentation is raised for the paragraph body and lowered again before the closing tag, so
    // the two calls must stay paired.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The "requested this page at" line and its <br/> are written only when a "returnTo" value
    // exists; when it is null, the paragraph starts straight with the browser notice.
    if ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo") != null) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UnsupportedBrowser.You_have_requested_this_page_at_{page_address}", builderContext, HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo")));
      builderContext.append("<br/>");
    }
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UnsupportedBrowser.You_are_using_an_unsupported_browser_that_has_security_issues_and_does_not_support_global_web_standards_We_suggest_that_you_install_any_of_the_following_up-to-date_browsers_{Firefox}_{Chrome}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The fixed href is passed through the same HTML escaping as the dynamic values.
        builderContext.append(HtmlStringUtil.html("https://www.mozilla.com/firefox/"));
        builderContext.append("\">Firefox</a>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("https://www.google.com/chrome"));
        builderContext.append("\">Chrome</a>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    // Without a controller there are no action parameters, so the page falls back to whatever
    // parameters the superclass supplies.
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The raw "returnTo" action parameter is converted to a String by the typeConvertManager
      // bean before it is stored.
      MapSequence.fromMap(rootMap).put("returnTo", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("returnTo"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
