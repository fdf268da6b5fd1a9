/*
 * Renders the page shown when disk space runs out, inside the Error layout. A before-render
 * handler copies the localized message of the request's servlet error exception into the message
 * field. renderTemplate prints that message after the application name. The Back button is tied by
 * its ref path to the "back" widget, whose click handler answers with a history-back command.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.exceptions.OutOfDiskSpaceException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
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

public class DiskSpaceExhausted_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler on each render and null until then.
   */
  private String message;

  public DiskSpaceExhausted_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DiskSpaceExhausted", templateParameters);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent() {
    super(null, null, "DiskSpaceExhausted");
  }

  @Override
  protected void initEventHandlers() {
    // Requires the request's javax.servlet.error.exception attribute to hold an
    // OutOfDiskSpaceException. Any other type fails the cast, and a missing attribute fails on the
    // method call.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        message = ((OutOfDiskSpaceException) BaseApplication.getRequest().getAttribute("javax.servlet.error.exception")).getLocalizedMessage();
      }
    };
    // The handler is keyed on the click event name of the "back" widget, the same widget
    // renderTemplate uses for the button's cn attribute.
    addEventHandler(new TemplateEventHandler(getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Answers the click with a history-back command sent to the client, instead of rendering
        // new content.
        Widget.addCommandResponseSafe(DiskSpaceExhausted_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(DiskSpaceExhausted_RootHtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "| disk space exhausted");
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"error-text\">");
    // The application name and message are joined before escaping. For example, application "App"
    // and message "No space left" give "App: No space left". A null message prints as "null".
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + ": " + message));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>Just free some disk space and continue your work.</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "back", which links this button to the click
    // handler registered in initEventHandlers.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id is derived from the labeled input name of "back" through checkId and then escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Back</button>");
    builderContext.appendNewLine();
  }

  /**
   * With an action controller the parameter map starts empty, because this page takes no action
   * parameters; otherwise the base class supplies it.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController  action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
