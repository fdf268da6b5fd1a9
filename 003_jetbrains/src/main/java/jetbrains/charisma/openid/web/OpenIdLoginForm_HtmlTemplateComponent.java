/*
 * Renders one table row of a login form that offers OpenID sign-in, and turns clicks on that row
 * into OpenID authorisation redirects. renderTemplate writes icon links for the enabled v2
 * providers, two hidden panels, a text input and a script block. The panels are one with a "more
 * OpenID" link, and one with v1 provider icons, their provider URIs in hidden inputs, a "less
 * OpenID" link and a free-text OpenID input. The script unhides one panel depending on the page
 * state "mode". initEventHandlers maps a v2 icon click and two method-call events onto
 * startAuthorisation and startAuthorisation_. Both run inside the executor made by createExecutor,
 * joining the thread's session when it matches the executor's session and otherwise opening and
 * closing their own. startAuthorisation_ queues either a redirect to the URL from
 * OpenIdAuthorisator or an error message.
 */
package jetbrains.charisma.openid.web;

import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.openid.persistence.OpenIdProvidersContainer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Each rendered element carries a cn attribute built from getRefPath, which ties it back to the
 * named widgets of this component, such as openId_v2, openId, moreOpenId and lessOpenId.
 */
public class OpenIdLoginForm_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by all instances and written to only when OpenIdAuthorisator fails inside
   * startAuthorisation_.
   */
  protected static Log log = LogFactory.getLog(OpenIdLoginForm_HtmlTemplateComponent.class);

  /**
   * Child component under a parent; no action controller is passed, so super receives null for it.
   */
  public OpenIdLoginForm_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child component under a parent with no template parameters and no action controller;
   * getTemplateComponent uses this one when no old child can be reused.
   */
  public OpenIdLoginForm_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level component driven by an action controller, with no parent.
   */
  public OpenIdLoginForm_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdLoginForm_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root component with the fixed template name "OpenIdLoginForm" and neither a parent nor a
   * controller.
   */
  public OpenIdLoginForm_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdLoginForm", templateParameters);
  }

  /**
   * Root component with no parameters; getTemplateComponent creates it when the builder has no
   * current component.
   */
  public OpenIdLoginForm_HtmlTemplateComponent() {
    super(null, null, "OpenIdLoginForm");
  }

  @Override
  protected void initEventHandlers() {
    // Registered for the click event of the openId_v2 widget, that is, for any of the v2 provider
    // icons that renderTemplate writes.
    addEventHandler(new TemplateEventHandler(getWidget("openId_v2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the p0 attribute of the clicked icon, which holds the provider's index in
        // the full get_v2 list rather than in getEnabled_v2. For example, with get_v2 = [A, B, C]
        // where only B and C are enabled, C's icon carries p0 = 2 and getElement(2) returns C. The
        // lookup must stay on get_v2 for this to match.
        OpenIdProvider provider = ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).getElement(HtmlComponentUtil.getParameter(0, int.class).intValue());
        // When no provider comes back, nothing is queued and the click has no visible effect.
        if (provider != null) {
          // The flag is true because a provider's URI is passed rather than an identifier typed by
          // the user.
          OpenIdLoginForm_HtmlTemplateComponent.this.startAuthorisation_(provider.getProviderUri(), true);
        }
      }
    }));
    // Method-call event with no parameters; startAuthorisation reads the typed OpenID from the
    // form itself.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_startAuthorisation")) {
      @Override
      public void handle() {
        OpenIdLoginForm_HtmlTemplateComponent.this.startAuthorisation();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_startAuthorisation_")) {
      @Override
      public void handle() {
        // Both values arrive as named event parameters; booleanValue unboxes the flag before the
        // call.
        OpenIdLoginForm_HtmlTemplateComponent.this.startAuthorisation_(ControllerOperations.<String>getEventParameter("__param__openId", String.class), ControllerOperations.<Boolean>getEventParameter("__param__isProviderURI", Boolean.class).booleanValue());
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Both startAuthorisation methods read this executor from the executor field to decide whether
    // to join an existing session or open their own.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh element id is set before tryRenderHidden, so it is recorded even when the row is
    // rendered hidden.
    final String id = ParameterUtil.getParameterString("openIdLoginForm");
    this.setRefreshElementId(id);
    // A true result means tryRenderHidden has already written the output, so the whole row below
    // is skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      // rendered as hidden, nothing more to output
    } else {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("openIdLoginForm")) + "\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"label\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // First cell: one icon link per enabled v2 provider. With none enabled, the cell is written
      // empty.
      for (OpenIdProvider provider : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v2()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("openId_v2") + "\"");
        // The index is taken in the full get_v2 list so the click handler can find the provider
        // with getElement on that same list. Enabled-list positions would point at the wrong
        // provider whenever some are disabled.
        builderContext.append(" p0=\"" + HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).indexOf(provider)))) + "\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // The same index is appended to the element id, which gives each icon a distinct id.
        builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v2"), Integer.valueOf(ListSequence.fromList(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()).indexOf(provider)))) + "\"");
        // javascript:void(0) keeps the link from navigating, so the click is handled only through
        // the event bound to cn.
        builderContext.append(" href=\"javascript:void(0)\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img");
        // The icon is served from a classpath resource, converted to a URI by UrlUtil.
        builderContext.append(" src=\"" + HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)) + "\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Second cell holds two panels that both start with class hidden. The script block further
      // down removes that class from exactly one of them.
      builderContext.append("<td");
      builderContext.append(" class=\"openID\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Collapsed panel holding only the "more OpenID" link; the script shows it when the page
      // mode is not "openid".
      builderContext.append("<div");
      builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("lessOpenId") + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lessOpenId"))) + "\"");
      builderContext.append(" class=\"wrapInput hidden\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"advice more\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("moreOpenIdLink") + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moreOpenIdLink"))) + "\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.append("more OpenID");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Expanded panel with the v1 providers, the "less OpenID" link and the free-text input; the
      // script shows it when the page mode is "openid".
      builderContext.append("<div");
      builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("moreOpenId") + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moreOpenId"))) + "\"");
      builderContext.append(" class=\"wrapInput hidden\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"advice\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // v1 providers are keyed by provider.getId() in p0, in the element ids and in the input
      // names, unlike the v2 icons, which use the list index.
      for (OpenIdProvider provider : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v1()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("openId_v1") + "\"");
        builderContext.append(" p0=\"" + HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(provider.getId()))) + "\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1"), Integer.valueOf(provider.getId()))) + "\"");
        builderContext.append(" class=\"loginLink\"");
        builderContext.append(" href=\"javascript:void(0)\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img");
        builderContext.append(" src=\"" + HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)) + "\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // One hidden input per v1 provider carries that provider's URI in the form, named after
        // openId_v1_URL plus the provider id.
        builderContext.append("<input");
        builderContext.append(" name=\"" + HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), false, new Object[]{Integer.valueOf(provider.getId())})) + "\"");
        builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("openId_v1_URL") + "\"");
        builderContext.append(" p0=\"" + HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(provider.getId()))) + "\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), Integer.valueOf(provider.getId()))) + "\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"hidden\" value=\"");
        // The string returned by registerInputValue becomes the value attribute. The name passed
        // here is built exactly as in the name attribute above, so the registered value and the
        // input match.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(provider.getProviderUri()), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId_v1_URL"), false, new Object[]{Integer.valueOf(provider.getId())}), false)));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("lessOpenIdLink") + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lessOpenIdLink"))) + "\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.append("less OpenID");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Free-text input for a user's OpenID; startAuthorisation reads it back through the openId
      // widget.
      builderContext.append("<input");
      builderContext.append(" name=\"" + HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))) + "\"");
      builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("openId") + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))) + "\"");
      builderContext.append(" tabindex=\"" + HtmlStringUtil.html(Integer.valueOf(3)) + "\"");
      builderContext.append(" size=\"" + HtmlStringUtil.html(Integer.valueOf(30)) + "\"");
      builderContext.append(" class=\"jt-input input-text\"");
      builderContext.append(" type=\"text\" value=\"");
      // Registered with a null InputValue, unlike the v1 inputs, which are registered with their
      // provider URI.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId")), false)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the named content block "__JAVASCRIPT_CONTENT__" instead of inline in
      // the row; endContentBlock below closes it.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      // The generated script registers an init listener on the shared LoginFormUtil instance
      // rather than running at once.
      builderContext.append("var u = charisma.LoginFormUtil.getInstance();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("u.addInitListener(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // In "openid" mode the script shows the expanded panel, disables the login and password
      // inputs and focuses the OpenID input. In any other mode only the collapsed panel is shown.
      builderContext.append("if (Webr.util.PageStateStore.getInstance().get(\"mode\") == \"openid\") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Widget ids pass through stringLiteral because they are embedded inside a JavaScript
      // string.
      builderContext.append("$(cr.findGlobal(\"" + BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("moreOpenId").getWidgetId()) + "\", [])).removeClass(\"hidden\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("u.disableLoginInput();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("u.disablePasswordInput();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"" + BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("openId").getWidgetId()) + "\", []).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"" + BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("lessOpenId").getWidgetId()) + "\", [])).removeClass(\"hidden\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      // Balances the increaseIndent made after the opening tr tag, so the closing tag lines up
      // with it.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reads the typed OpenID and starts authorisation with isProviderURI false. An empty value
   * produces an error message instead of a redirect.
   */
  public void startAuthorisation() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    // When the thread already holds the executor's session, the call joins it and skips prolog,
    // start and epilog, leaving commit or rollback to whoever opened that session.
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      useTransactionExecutor = false;
    } else {
      // Otherwise prolog opens a session here, start begins the transaction, and the finally block
      // passes that same session to epilog.
      transientSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      // The widget is looked up by the parameter string for "openId", and its id selects the
      // labeled input value sent with the request.
      String openId = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("openId")).getWidgetId(), String.class);
      // StringUtils.isEmpty is true for both null and "", so a missing or blank field takes the
      // error branch.
      if (StringUtils.isEmpty(openId)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "OpenID is required"));
        // The return still runs the finally block, so epilog happens even on this early exit.
        return;
      }
      // startAuthorisation_ repeats the same session check before doing its work.
      startAuthorisation_(openId, false);
    } catch (Throwable ex) {
      // If this call opened the transaction, handleException deals with the failure and
      // DoNothingException replaces it. Otherwise the exception is rethrown for the outer owner,
      // with a checked one wrapped in RuntimeException.
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Passes openId to OpenIdAuthorisator.startAuthorisation, with isProviderURI telling it whether
   * that string is a provider URI or a user's identifier. The session and exception handling work
   * as in startAuthorisation.
   */
  private void startAuthorisation_(final String openId, boolean isProviderURI) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      useTransactionExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      // Any Exception from the authorisation step or from queueing the redirect is logged and
      // shown to the user, so only non-Exception throwables reach the outer catch.
      try {
        // The URL returned by OpenIdAuthorisator becomes a JavaScript redirect response queued on
        // this component.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(OpenIdAuthorisator.startAuthorisation(openId, isProviderURI)));
      } catch (Exception ex) {
        if (log.isErrorEnabled()) {
          log.error("OpenID error: ", ex);
        }
        // The user sees "OpenID error: " followed by the text that
        // OpenIdAuthorisator.explainException derives from the exception.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "OpenID error: " + OpenIdAuthorisator.explainException(ex)));
      }
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  // templateComponent creation method
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    // Under a current component, an old child with this template name is reused if the builder
    // still has one, and a new child is made otherwise. Without a current component a root
    // instance is created.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new OpenIdLoginForm_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new OpenIdLoginForm_HtmlTemplateComponent();
    }
    // Parameters are applied in every case, so a reused child takes the new values rather than
    // keeping the ones from its earlier render.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
