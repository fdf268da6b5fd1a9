/*
 * Renders a connection-status area and re-runs the connection check when asked. When the
 * "settings" entity is enabled, renderTemplate emits a hidden "Testing settings..." span and a
 * result span. The result span takes its CSS class and escaped text from the "controller" template
 * parameter. A "methodCall_test" event calls test(), which asks the controller to check the
 * connection and then queues a refresh of this component. The refresh renders again from the
 * controller's updated state. The order matters: the refresh reads the status only after
 * onConnectionStatusRequest has run.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RingConnectionStatus_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Nested use under a parent component, relying on the parent for event routing.
   */
  public RingConnectionStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public RingConnectionStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public RingConnectionStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public RingConnectionStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Top-level use with the template name fixed to "RingConnectionStatus".
   */
  public RingConnectionStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RingConnectionStatus", templateParameters);
  }
  public RingConnectionStatus_HtmlTemplateComponent() {
    super(null, null, "RingConnectionStatus");
  }
  protected void initEventHandlers() {
    // This handler is keyed by an event path built from "methodCall_test" rather than a widget
    // click, so client code must post that path to reach test().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_test")) {
      public void handle() {
        RingConnectionStatus_HtmlTemplateComponent.this.test();
      }
    });
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusDiv"));
    // The recorded id is what HtmlTemplate.refresh in test() targets, so the refreshed markup
    // replaces this div.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statusDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusDiv"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip goes through the HTML escaper even though it is a constant, the same as any
    // computed attribute value.
    builderContext.append(HtmlStringUtil.html("Update connection status"));
    builderContext.append("\"");
    builderContext.append(" class=\"ring-status\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The cast result is unboxed, so "enabled" must be non-null. When it is false, only an empty
      // status div is emitted.
      boolean enabled = (Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null);
      if (enabled) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testProgress"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testProgress"))));
        builderContext.append("\"");
        builderContext.append(" class=\"ring-in-progress\"");
        // Rendered hidden, so the progress text is shown only if client-side code changes the
        // inline display style.
        builderContext.append(" style=\"display: none\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testResult"))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        {
          // The class is chosen once per render. For example, a controller reporting an error
          // gives "ring-msg-error" and anything else gives "ring-msg-success", with no neutral
          // class.
          boolean errorStatus = ((RingSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isErrorStatus();
          if (errorStatus) {
            builderContext.append("ring-msg-error");
          } else {
            builderContext.append("ring-msg-success");
          }
        }
        builderContext.append("\"");
        builderContext.append(">");
        // The status message is escaped before output, so markup in it appears as text.
        builderContext.append(HtmlStringUtil.html(((RingSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).getStatusMessage()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Triggers a new connection check through the controller, then re-renders this component so the
   * result span shows the new status and class.
   */
  public void test() {
    ((RingSettingsController)getTemplateParameters().get("controller")).onConnectionStatusRequest();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
