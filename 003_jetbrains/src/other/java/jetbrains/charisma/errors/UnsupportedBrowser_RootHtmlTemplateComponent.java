/*
 * Renders the "Unsupported Browser" page: a heading, then a paragraph that can state the page the
 * user asked for, followed by a fixed recommendation with two browser download links. When built
 * for an action, initTemplateParameters copies the "returnTo" action parameter, converted to a
 * String, into the template parameters. renderTemplate reads "returnTo" back from those
 * parameters. getTemplateComponent reuses the current parent's previous child of the same ref
 * name, or else creates a new component.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class UnsupportedBrowser_RootHtmlTemplateComponent extends TemplateComponent {

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UnsupportedBrowser", templateParameters);
  }

  public UnsupportedBrowser_RootHtmlTemplateComponent() {
    super(null, null, "UnsupportedBrowser");
  }

  @Override
  public void createExecutor() {
    // Event handling for this page runs through a per-request transaction executor.
    this.executor = new PerRequestTransactionExecutor();
  }


  protected void renderTemplate(final Map<String, Object> params, final TBuilderContext cx) {

    cx.appendIndent();
    cx.append("<h1>Unsupported Browser</h1>");
    cx.appendNewLine();

    cx.appendIndent();
    cx.append("<p>");
    cx.appendNewLine();
    // Indents the paragraph content; the decreaseIndent before the closing tag must stay paired
    // with this call.
    cx.increaseIndent();

    cx.appendIndent();
    // Reads "returnTo" from the current component's template parameters, not from the params
    // argument. When it is null the sentence is skipped; a value such as "/issues?a=1&b=2" is
    // written escaped, with "&amp;".
    if (((String) cx.getCurrentTemplateComponent().getTemplateParameters().get("returnTo")) != null) {
      cx.appendIndent();
      cx.append("You have requested this page at ");
      cx.append(HtmlStringUtil.html(((String) cx.getCurrentTemplateComponent().getTemplateParameters().get("returnTo"))));
      cx.append(".");
      cx.append("<br/>");
      cx.appendNewLine();
    }


    {
      // Fixed recommendation text; the link targets are constants and are still passed through
      // HTML escaping.
      cx.append("You are using an unsupported browser that has security issues and does not support global web standards. We suggest that you install any of the following up-to-date browsers: ");
      cx.append("<a");
      cx.append(" href=\"");
      cx.append(HtmlStringUtil.html("http://www.mozilla.com/firefox/"));
      cx.append("\"");
      cx.append(">");
      cx.append("Firefox");
      cx.append("</a>");
      cx.append(" ");
      cx.append("<a");
      cx.append(" href=\"");
      cx.append(HtmlStringUtil.html("http://www.google.com/chrome"));
      cx.append("\"");
      cx.append(">");
      cx.append("Chrome");
      cx.append("</a>");
      cx.append(".");
    }
    cx.appendNewLine();

    // Restores the indent raised after the opening paragraph tag, so the closing tag lines up with
    // it.
    cx.decreaseIndent();
    cx.appendIndent();
    cx.append("</p>");
    cx.appendNewLine();

  }

  /**
   * The page has no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> oldParams, PopulateParameters parameters) {
  }

  /**
   * Without an action controller the base class supplies the defaults; with one, a fresh map holds
   * only "returnTo".
   */
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    if (action == null) {
      return super.initTemplateParameters();
    }
    Map<String, Object> rootMap = new StringHashMap<>();
    // The raw action parameter is passed through the typeConvertManager bean as a String, then
    // stored under the same key that renderTemplate reads.
    MapSequence.fromMap(rootMap).put("returnTo", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("returnTo"), String.class.getName()));
    return rootMap;
  }

  /**
   * Reuses the previous child of the current parent under refName when one exists; a component
   * with no current parent is always new. In every case the given params replace its parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext cx, String refName, Map<String, Object> params) {
    TemplateComponent parent = cx.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parent != null) {
      templateComponent = cx.getOldChildTemplateComponent(refName);
      if (templateComponent == null) {
        templateComponent = new UnsupportedBrowser_RootHtmlTemplateComponent(parent, refName);
      }
    } else {
      templateComponent = new UnsupportedBrowser_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(params);
    return templateComponent;
  }
}
