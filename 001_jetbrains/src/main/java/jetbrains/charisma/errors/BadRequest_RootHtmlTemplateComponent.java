/*
 * Renders the body of the bad-request error page: a heading, a paragraph with a Login link to the
 * logout URL and an Issues link, and a Back button. Only Back has a click handler, registered in
 * initEventHandlers, and it steps back in browser history. The Issues link carries a cn ref path
 * and an id but navigates through its real href. The controller in this package places this body
 * inside the Error layout.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BadRequest_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors match the access-denied body: an action controller or parent that is not
   * supplied goes to the base class as null, and the nameless forms use BadRequest.
   */
  public BadRequest_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadRequest", templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent() {
    super(null, null, "BadRequest");
  }

  protected void initEventHandlers() {
    // The widget name "back" must equal the name written as cn and id for the button in
    // renderTemplate, or the click does not reach this handler.
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(BadRequest_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(BadRequest_RootHtmlTemplateComponent.this));
      }
    }));
  }

  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // Writes the page title suffix and the root CSS classes into the given map, which in the
    // controller is the same map the Error layout was built with.
    MapSequence.fromMap(templateParameters).put("title", "| 400 - Bad request");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error404");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The apostrophe is written as the &#39; entity.
    builderContext.append("<h1 class=\"errorPage-title\">Can&#39;t access malformed URL</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    builderContext.appendNewLine();
    // Indent is raised for the paragraph's inner line and lowered again before </p>, so these
    // calls must stay paired.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // A plain link to the logout URL, escaped for the attribute. No click handler is bound to it,
    // so the href alone navigates.
    builderContext.append(HtmlStringUtil.html(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
    builderContext.append("\">Login</a>    <a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is the full labeled input name for issues, checked through checkId and HTML-escaped
    // like the href value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issues"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // Points at the Issues template URI built with the folderId parameter name, escaped for the
    // attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId")));
    builderContext.append("\">Issues</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Back button uses the same cn, template-param attributes and id pattern as the links,
    // plus the jt-button class.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Back</button>");
    builderContext.appendNewLine();
  }

  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, a fresh empty string-keyed map is returned; otherwise the
    // base class supplies the parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
