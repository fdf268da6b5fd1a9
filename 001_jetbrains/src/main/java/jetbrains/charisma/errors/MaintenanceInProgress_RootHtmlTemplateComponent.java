/*
 * Renders the maintenance-in-progress error page: a heading, a message paragraph and a Back link.
 * Before each render, a handler picks the message text, and renderTemplate later reads it back
 * from the component. The Back link's click handler answers with a history-back command.
 * fillLayoutParameters supplies the page title and root CSS class to the surrounding layout.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MaintenanceInProgress_RootHtmlTemplateComponent extends TemplateComponent {


  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MaintenanceInProgress", templateParameters);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent() {
    super(null, null, "MaintenanceInProgress");
  }

  /**
   * Written only by the before-render handler and read by renderTemplate, so its value is whatever
   * the last before-render pass chose; it is null before any render.
   */
  private String message;

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext ___pw___) {
        // The servlet container stores the failing Throwable under this standard attribute when it
        // dispatches to an error page. If the attribute is present, its message is shown.
        if ((Throwable) BaseApplication.getRequest().getAttribute("javax.servlet.error.exception") != null) {
          // The attribute is read a second time here rather than cached; getMessage may itself
          // return null for an exception built without a message.
          message = ((Throwable) BaseApplication.getRequest().getAttribute("javax.servlet.error.exception")).getMessage();
        } else {
          // Used when no exception is attached, for example when the page is reached directly
          // rather than through an error dispatch.
          message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceInProgress.Please_contact_your_server_administrators_for_details");
        }
      }
    };
    // The widget name "back" must match the getRefPath("back") and getFullLabeledInputName("back")
    // calls in renderTemplate, or clicks on the anchor reach no handler.
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(MaintenanceInProgress_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(MaintenanceInProgress_RootHtmlTemplateComponent.this));
      }
    }));
  }

  public void fillLayoutParameters(final Map<String, Object> templateParameters, TBuilderContext ___pw___) {
    // The localized title pattern takes the application name as its argument, HTML-escaped first
    // so that a name containing markup characters is shown as text.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceInProgress.{YouTrack}_|_maintenance", ___pw___, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
    // The layout uses this value as the root element's class, which ties the page to the shared
    // error-page styling.
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext ___pw___) {
    ___pw___.appendIndent();
    ___pw___.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MaintenanceInProgress.Maintenance_is_in_progress", ___pw___);
    ___pw___.append("</h1>");
    ___pw___.appendNewLine();
    ___pw___.appendIndent();
    ___pw___.append("<p class=\"error-text\">");
    // The message is HTML-escaped because it may come from an arbitrary exception text. It is read
    // through the current template component, which must be this class for the cast to succeed.
    ___pw___.append(HtmlStringUtil.html(((MaintenanceInProgress_RootHtmlTemplateComponent) ___pw___.getCurrentTemplateComponent()).message));
    ___pw___.append("</p>");
    ___pw___.appendNewLine();
    ___pw___.appendIndent();
    ___pw___.append("<a");
    ___pw___.append(" cn=\"");
    // The cn attribute carries this component's ref path for "back", which links the rendered
    // anchor to the click handler registered in initEventHandlers.
    ___pw___.append(___pw___.getCurrentTemplateComponent().getRefPath("back"));
    ___pw___.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(___pw___);
    ___pw___.append(" id=\"");
    // checkId is passed the labeled input name for "back"; the result is escaped before it goes
    // into the attribute.
    ___pw___.append(HtmlStringUtil.html(___pw___.checkId("id", ___pw___.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    ___pw___.append("\"");
    ___pw___.append(" class=\"errorPage__back\"");
    ___pw___.append(" href=\"");
    // The href does nothing by itself, so navigation happens only through the registered Back
    // click handler.
    ___pw___.append(HtmlStringUtil.html("javascript:void(0)"));
    ___pw___.append("\">");
    ___pw___.appendNewLine();
    ___pw___.increaseIndent();
    ___pw___.appendIndent();
    ___pw___.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back")));
    ___pw___.appendNewLine();
    ___pw___.decreaseIndent();
    ___pw___.appendIndent();
    ___pw___.append("</a>");
    ___pw___.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, the component starts from a fresh empty map instead of
    // whatever the superclass would build.
    if (templateActionController != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
