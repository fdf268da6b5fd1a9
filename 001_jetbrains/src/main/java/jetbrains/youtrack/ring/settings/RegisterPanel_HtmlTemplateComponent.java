/*
 * Renders the panel that shows the service's registration state and handles its four action
 * buttons. renderTemplate reads two template parameters: the "settings" entity decides whether any
 * inner content appears, and the "controller" (a RingSettingsController) decides which status
 * lines and buttons appear. initEventHandlers ties each button's click to a handler with the same
 * shape. The handler checks a controller guard, calls the "ringServiceManager" bean, and then
 * notifies the controller. If anything fails, the handler shows the error message in place of the
 * result. Both parameters must be in the template parameter map before rendering or handling,
 * because every access casts the value straight from that map.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.login.ConnectionTestResult;
import jetbrains.youtrack.ring.sync.RingServiceManager;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class RegisterPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Nested use under a parent component with no action controller, so a later click is handled
   * through the parent chain.
   */
  public RegisterPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public RegisterPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public RegisterPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public RegisterPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Top-level use with the template name fixed to "RegisterPanel", matching what the no-argument
   * factory produces.
   */
  public RegisterPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RegisterPanel", templateParameters);
  }
  public RegisterPanel_HtmlTemplateComponent() {
    super(null, null, "RegisterPanel");
  }
  /**
   * Handlers are looked up by widget name plus "click", so each name here must match a getRefPath
   * name that renderTemplate emits for the button to be wired.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("registerButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // The guard lets a click return silently when the controller says the action is no
          // longer allowed, for example after a stale page sends a second click.
          if (!(((RingSettingsController)RegisterPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).canRegister())) {
            return;
          }
          ((RingServiceManager)ServiceLocator.getBean("ringServiceManager")).registerService(false);
          ((RingSettingsController)RegisterPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).onServiceRegister();
        } catch (RuntimeException e) {
          // Only RuntimeException is caught, and its message becomes an error-message command in
          // the response. The controller is not notified, so its state stays as it was before the
          // click.
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(RegisterPanel_HtmlTemplateComponent.this, e.getMessage()));
        }

      }
    }));
    // Same flow as register, but registerService gets true. That flag is the only thing that
    // separates re-registration from first registration in this class.
    addEventHandler(new TemplateEventHandler(getWidget("reregisterButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          if (!(((RingSettingsController)RegisterPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).canReRegister())) {
            return;
          }
          ((RingServiceManager)ServiceLocator.getBean("ringServiceManager")).registerService(true);
          ((RingSettingsController)RegisterPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).onServiceRegister();
        } catch (RuntimeException e) {
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(RegisterPanel_HtmlTemplateComponent.this, e.getMessage()));
        }

      }
    }));
    // Deregistration calls a different manager method and reports through onServiceUnregister, not
    // onServiceRegister.
    addEventHandler(new TemplateEventHandler(getWidget("deregisterButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          if (!(((RingSettingsController)RegisterPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).canDeregister())) {
            return;
          }
          ((RingServiceManager)ServiceLocator.getBean("ringServiceManager")).deregisterService();
          ((RingSettingsController)RegisterPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).onServiceUnregister();
        } catch (RuntimeException e) {
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(RegisterPanel_HtmlTemplateComponent.this, e.getMessage()));
        }

      }
    }));
    // Instead of changing state on the server, this handler sends the browser to a verification
    // page built by the auth client.
    addEventHandler(new TemplateEventHandler(getWidget("verifyButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          if (!(((RingSettingsController)RegisterPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).canRedirectToVerify())) {
            return;
          }
          // The builder thread context is opened only around building the URL and closed in
          // finally, so it is released even when getHtmlTemplateUri throws.
          BuilderThreadContext.initNonLocalBuilderThreadContext();
          String ringPageURL;
          try {
            // This builds the URI of the "Ring" template with an empty second argument and no
            // query parameters. It becomes the return link in the verification message.
            ringPageURL = UrlUtil.getHtmlTemplateUri("Ring", "", new QueryParameter[0]);
          } finally {
            BuilderThreadContext.close();
          }

          // %1$s reuses the first argument, so the application name appears twice. For an
          // application named "Tracker" and a page URI "/ring", the text reads "Verify Tracker
          // service and return to [/ring Ring integration settings page] in Tracker".
          String verificationURL = ((AuthClientWrapper)ServiceLocator.getBean("ringAuthClient")).getVerificationURL(String.format("Verify %s service and return to [%s Ring integration settings page] in %1$s", ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName(), ringPageURL));
          // The redirect is queued as a command response, so the browser navigates only after this
          // request's response arrives.
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(RegisterPanel_HtmlTemplateComponent.this, verificationURL));
        } catch (RuntimeException e) {
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(RegisterPanel_HtmlTemplateComponent.this, e.getMessage()));
        }

      }
    }));
  }
  /**
   * Emits an outer div that is always present, and an inner panel only when the settings are
   * enabled. This lets a refresh replace the outer div even when the inner panel is empty.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter overrides the default, which is the full labeled input name for
    // "registerPanel".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerPanel"));
    // Recording the id lets a later refresh target this exact element.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it produced the output, the method returns before emitting
    // any markup of its own.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same default as above, and the result is HTML-escaped before it goes into
    // the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerPanel"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The cast result is unboxed into a primitive, so the settings entity must carry a non-null
      // "enabled" value.
      boolean enabled = (Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null);
      if (enabled) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"ring-export-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // The four status blocks below use independent if statements, not else-if. If the
          // controller reports overlapping states, for example unregistered and
          // SERVICE_WRONG_SECRET, both blocks are rendered.
          boolean registered = ((RingSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isRegistered();
          if (!(registered)) {
            builderContext.appendIndent();
            builderContext.append("<p>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<strong>Current Registration Status: YouTrack is not registered in Ring</strong>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</p>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<p class=\"ring-clear-linkage\"><button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerButton"))));
            builderContext.append("\"");
            // The Register button is always shown when the service is unregistered, but it is
            // enabled only when the last connection test returned SERVICE_NOT_REGISTERED. Any
            // other result, such as a failed connection, leaves it disabled.
            if (((RingSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).getConnectionTestResult() != ConnectionTestResult.SERVICE_NOT_REGISTERED) {
              builderContext.append(" disabled=\"true\"");
            }
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">Register</button> YouTrack as a Ring service</p>");
            builderContext.appendNewLine();
          }
          // This case depends only on the connection test result and not on isRegistered, which is
          // why it sits outside the block above.
          if (((RingSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).getConnectionTestResult() == ConnectionTestResult.SERVICE_WRONG_SECRET) {
            builderContext.appendIndent();
            builderContext.append("<strong>Current Registration Status: YouTrack is registered in Ring but its service ID and secret do not match</strong>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<p class=\"ring-clear-linkage\"><button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reregisterButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reregisterButton"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">Re-register</button> YouTrack with a new service ID</p>");
            builderContext.appendNewLine();
          }
          // The apostrophe is already written as an entity because these literals go out
          // unescaped.
          if (((RingSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).getConnectionTestResult() == ConnectionTestResult.SERVICE_NOT_VERIFIED) {
            builderContext.appendIndent();
            builderContext.append("<strong>Current Registration Status: YouTrack isn&#39;t verified in Ring</strong>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<p class=\"ring-clear-linkage\"><button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("verifyButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("verifyButton"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">Verify</button> YouTrack service in Ring</p>");
            builderContext.appendNewLine();
          }
          // Only the verified state offers Unregister. The canDeregister guard in the click
          // handler checks it again on the server.
          if (((RingSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isVerified()) {
            builderContext.appendIndent();
            builderContext.append("<strong>Current Registration Status: YouTrack is registered and verified in Ring</strong>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<p class=\"ring-clear-linkage\"><button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deregisterButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deregisterButton"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">Unregister</button> YouTrack as a Ring service</p>");
            builderContext.appendNewLine();
          }
          // The manual credentials link is rendered in every enabled state, whatever the
          // registration status.
          builderContext.appendIndent();
          builderContext.append("<p class=\"ring-clear-linkage\"><a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setCredentialsLink"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setCredentialsLink"))));
          builderContext.append("\"");
          // The javascript:void(0) href keeps a click from navigating, so any effect of the link
          // has to come from script bound to its id.
          builderContext.append(" href=\"javascript:void(0)\">Set service id and secret</a> of YouTrack in Ring manually.</p>");
          builderContext.appendNewLine();
        }
        // This closes the inner panel. It balances the increaseIndent that came after its opening
        // tag.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // The outer div is closed in every non-hidden render, including when the settings are disabled
    // and the div is empty.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
