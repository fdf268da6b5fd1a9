/*
 * Renders a status box for the integration settings page and runs a connection check from it.
 * renderTemplate writes a div and, only when the "settings" entity has its "enabled" flag set,
 * adds a progress span, an empty result span and an inline script. That script calls the
 * "methodCall_test" event, which initEventHandlers routes to test(). test() asks the
 * "jetpassAuthClient" bean for a connection check and replies with JavaScript that fills the
 * result span, hides the progress span and sets a success or error class. The browser finds both
 * spans by the widget ids written here, so test() relies on a prior enabled render.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

import webr.framework.textBuilder.TBuilderContext;

public class JetpassConnectionStatus_HtmlTemplateComponent extends TemplateComponent {
  public JetpassConnectionStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JetpassConnectionStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JetpassConnectionStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JetpassConnectionStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the template name defaults to "JetpassConnectionStatus", and there is
   * neither an action controller nor a parent.
   */
  public JetpassConnectionStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JetpassConnectionStatus", templateParameters);
  }

  public JetpassConnectionStatus_HtmlTemplateComponent() {
    super(null, null, "JetpassConnectionStatus");
  }

  @Override
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_test")) {
      @Override
      public void handle() {
        JetpassConnectionStatus_HtmlTemplateComponent.this.test();
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id comes from the full labeled name of
    // "statusDiv". Refreshing the component redraws the element with this id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusDiv"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, no markup is written at all, not even the outer div.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statusDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusDiv"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html("Update connection status"));
    builderContext.append("\"");
    builderContext.append(" class=\"jetpass-status\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The connection test is only started when the integration is enabled
    if (PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null).booleanValue()) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testProgress"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testProgress"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jetpass-in-progress\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // This text stays visible until test() hides this span through its widget id.
      builderContext.append("Testing settings...");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testResult"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testResult"))));
      builderContext.append("\"");
      // Left empty on purpose; test() later fills it with the outcome text.
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<script>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.appendIndent();
      // The script runs as soon as the markup loads, so each render starts a check with no user
      // action. It sends no form fields, blocks a second submit and shows no loading popup.
      builderContext.append("Webr.Event.callMethod(\"");
      // stringLiteral escapes the event path so it can sit inside the double-quoted JavaScript
      // string.
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_test")));
      builderContext.append("\", {}, {preventDoubleSubmit: true, hideLoadingPopup: true, collectFormElements: false});");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * testConnection(true) returns null on success and an error text otherwise. Up to two eval
   * responses are queued: the first sets the text and hides progress, the second sets the CSS
   * class.
   */
  public void test() {
    String error = ((AuthClientWrapper)ServiceLocator.getBean("jetpassAuthClient")).testConnection(true);
    // Copied into a final local so the anonymous builders below can read it.
    final String message = error;
    // The widget ids are looked up by name on the current component and must match the spans
    // rendered earlier. jQuery's text() writes the message as plain text, not HTML.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testResult"))));
        builderContext.append("\", [])).text(\"");
        // For example, an error text E shows as "Not active: E", and null shows as "Active and
        // working"; either way the string is escaped as a JavaScript literal.
        builderContext.append(JsStringUtil.stringLiteral((message != null ? "Not active: " + message : "Active and working")));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testProgress"))));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    // The two branches are mutually exclusive, so after a check the result span carries only one
    // of the two message classes, even if it carried the other before.
    if (message != null) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testResult"))));
          builderContext.append("\", [])).removeClass(\"jetpass-msg-success\").addClass(\"jetpass-msg-error\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testResult"))));
          builderContext.append("\", [])).addClass(\"jetpass-msg-success\").removeClass(\"jetpass-msg-error\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }
}
