/*
 * Renders a settings panel that shows whether the application is registered and verified as a
 * JetPass service, offers the one button that fits that state, and handles clicks on those
 * buttons. renderTemplate reads two template parameters. The first is "settings", an entity whose
 * "enabled" flag decides whether any content is drawn. The second is "controller", a
 * JetpassSettingsController whose isRegistered and isVerified pick the status text and the button.
 * initEventHandlers ties click handlers to the widgets labelled registerButton, unregisterButton
 * and verifyButton, the same labels renderTemplate writes into each button's cn and id attributes.
 * Each handler calls the "jetpassAuthClient" bean and reports any RuntimeException back to the
 * page as an error message.
 */
package jetbrains.youtrack.jetpass.settings;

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
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class RegisterPanel_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Attaches the panel under a parent component with no action controller of its own; the caller
   * supplies the template name.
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
   * Standalone panel with no controller or parent, always named "RegisterPanel". renderTemplate
   * reads "settings" and "controller" from these parameters, and the click handlers read
   * "controller".
   */
  public RegisterPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RegisterPanel", templateParameters);
  }

  /**
   * Parameterless form, used by RegisterPanel_HtmlTemplateFactory.create().
   */
  public RegisterPanel_HtmlTemplateComponent() {
    super(null, null, "RegisterPanel");
  }

  /**
   * Registers one click handler per button, each found by the widget label that the rendered
   * button carries, so renaming a label means changing it both here and in renderTemplate.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("registerButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {


        // The service is registered with JetPass before the controller is told; if registerService
        // throws, onServiceRegister is skipped and the catch below shows the exception message
        // instead.
        try {
          ((AuthClientWrapper)ServiceLocator.getBean("jetpassAuthClient")).registerService();
          ((JetpassSettingsController)getTemplateParameters().get("controller")).onServiceRegister();
        } catch (RuntimeException e) {
          // Errors are sent back as a command response rather than rethrown, so the click ends
          // normally with the message shown.
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(RegisterPanel_HtmlTemplateComponent.this, e.getMessage()));
        }

      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("unregisterButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {


        // Mirrors the register handler: deregisterService runs first, and onServiceUnregister runs
        // only after it returns without throwing.
        try {
          ((AuthClientWrapper)ServiceLocator.getBean("jetpassAuthClient")).deregisterService();
          ((JetpassSettingsController)getTemplateParameters().get("controller")).onServiceUnregister();
        } catch (RuntimeException e) {
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(RegisterPanel_HtmlTemplateComponent.this, e.getMessage()));
        }

      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("verifyButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {


        try {
          // UrlUtil.getHtmlTemplateUri is called inside a builder thread context opened just for
          // this lookup. The finally closes that context even when building the URL throws, and
          // that exception still reaches the outer catch.
          BuilderThreadContext.initNonLocalBuilderThreadContext();
          String jetpassPageURL;
          try {
            jetpassPageURL = UrlUtil.getHtmlTemplateUri("Jetpass", "");
          } finally {
            BuilderThreadContext.close();
          }
          // The format string uses the application name twice: the first %s and the %1$s both take
          // it, and the second %s takes the page URL. With name "App" and URL "/Jetpass" the text
          // is "Verify App service and return to [/Jetpass JetPass integration settings page] in
          // App".
          String verificationURL = ((AuthClientWrapper)ServiceLocator.getBean("jetpassAuthClient")).getVerificationURL(String.format("Verify %s service and return to [%s JetPass integration settings page] in %1$s", ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName(), jetpassPageURL));
          // The browser is redirected to the JetPass verification URL built from that text.
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(RegisterPanel_HtmlTemplateComponent.this, verificationURL));
        } catch (RuntimeException e) {
          Widget.addCommandResponseSafe(RegisterPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(RegisterPanel_HtmlTemplateComponent.this, e.getMessage()));
        }

      }
    }));
  }

  protected void renderTemplate(Map<String, Object> __globalContext__, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter and defaults to this component's full labelled
    // name for registerPanel; it is recorded as the element id to refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerPanel"));
    this.setRefreshElementId(id);

    // tryRenderHidden may render the panel in hidden form itself; when it returns true, nothing
    // more is written.
    if (this.tryRenderHidden(__globalContext__, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this panel's ref path for the template runtime.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerPanel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id value is HTML-escaped before it is placed inside the quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerPanel"))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When the settings entity's enabled flag is false, only the empty outer div is written. The
    // returned Boolean is unboxed for the if, so the flag has to be non-null here.
    if (PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings")), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jetpass-export-panel\"");

      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<strong>Current Registration Status:</strong>");
      builderContext.appendNewLine();
      // Three status texts: not registered, registered but unverified, and registered and
      // verified.
      if (((JetpassSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isRegistered()) {
        if (((JetpassSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isVerified()) {
          builderContext.append("YouTrack is registered and verified in JetPass");
        } else {
          builderContext.append("YouTrack is registered but not verified in JetPass yet");
        }
      } else {
        builderContext.append("YouTrack is not registered in JetPass");
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      // Exactly one button follows, chosen by the same two checks: Register when not registered,
      // Verify when registered but not verified, otherwise Deregister. The controller is queried
      // again here rather than reusing the status result.
      if (!(((JetpassSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isRegistered())) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"jetpass-clear-linkage\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Register YouTrack as a JetPass service");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerButton"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerButton"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");

        builderContext.append(">Register</button>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else if (!(((JetpassSettingsController)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isVerified())) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"jetpass-clear-linkage\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Go to JetPass and verify YouTrack service there");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("verifyButton"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("verifyButton"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");

        builderContext.append(">Verify</button>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        // In the registered-and-verified case, only deregistration is offered.
        builderContext.appendIndent();
        builderContext.append("<p class=\"jetpass-clear-linkage\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Deregister YouTrack as a JetPass service");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unregisterButton"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unregisterButton"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");

        builderContext.append(">Deregister</button>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<p class=\"jetpass-clear-linkage\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("You can also");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setCredentialsLink"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setCredentialsLink"))));
      builderContext.append("\"");
      // The javascript:void(0) href keeps a click on this link from navigating the page.
      builderContext.append(" href=\"");
      builderContext.append("javascript:void(0)");
      builderContext.append("\"");

      builderContext.append(">set service id and secret</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("of YouTrack in JetPass manually.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the outer div, which is written whether or not the enabled block was.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

}
