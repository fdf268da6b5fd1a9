/*
 * Builds and drives an admin settings panel for the JetPass integration, backed by one persistent
 * settings entity. In onEnter the component takes that entity from the service locator and creates
 * a controller, and every later step reads or writes through these two fields. renderTemplate
 * writes the HTML: an enable checkbox, a connection-status child, and, only while integration is
 * enabled, the URL inline editor and two timeout comboboxes, followed by register, export and
 * credentials-dialog children. The event handlers registered in initEventHandlers write user input
 * back to the entity, return JavaScript snippets that update the page, and tell the controller
 * when connection settings change. doBuildComponentTree rebuilds the same four child components
 * without producing HTML.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the settings page; it holds the entity being edited and a controller that
 * reacts to changes made through its widgets.
 */
public class JetpassSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Persistent settings entity that every handler and render step reads and writes; onEnter
   * replaces it with the "jetpassSettings" bean, so a value set earlier through append$Settings or
   * set$Settings does not survive onEnter.
   */
  private Entity settings;
  /**
   * Assigned only in onEnter; the timeout, URL and credentials handlers call it, so they depend on
   * onEnter having run first. The same instance is passed to the "rp" and "ep" children.
   */
  private JetpassSettingsController controller;

  /**
   * Child constructor: no owning controller, attached under the given parent with the given
   * reference name and template parameters.
   */
  public JetpassSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String savedRefName, Map<String, Object> paramsMap) {
    super(null, parentTemplateComponent, savedRefName, paramsMap);
  }

  public JetpassSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String savedRefName) {
    super(null, parentTemplateComponent, savedRefName);
  }

  /**
   * Top-level constructor owned by an action controller with no parent component; the
   * four-argument form below allows both.
   */
  public JetpassSettings_HtmlTemplateComponent(TemplateActionController ownerController, String savedRefName, Map<String, Object> paramsMap) {
    super(ownerController, null, savedRefName, paramsMap);
  }

  public JetpassSettings_HtmlTemplateComponent(TemplateActionController ownerController, TemplateComponent parentTemplateComponent, String savedRefName, Map<String, Object> paramsMap) {
    super(ownerController, parentTemplateComponent, savedRefName, paramsMap);
  }

  /**
   * Standalone constructors with no owner or parent use the fixed reference name
   * "JetpassSettings".
   */
  public JetpassSettings_HtmlTemplateComponent(Map<String, Object> paramsMap) {
    super(null, null, "JetpassSettings", paramsMap);
  }

  public JetpassSettings_HtmlTemplateComponent() {
    super(null, null, "JetpassSettings");
  }

  /**
   * Registers every widget event this component answers; each handler either changes the settings
   * entity or returns a JavaScript eval response for the client to run.
   */
  @Override
  protected void initEventHandlers() {
    // Checkbox click: stores the posted Boolean as the entity's "enabled" flag, then re-renders
    // the whole component, because the URL and timeout rows are written only while "enabled" is
    // true.
    addEventHandler(new TemplateEventHandler(getWidget("enableJetpassIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The value is read back from the labeled input whose id comes from the widget, so it
        // reflects the checkbox state posted with this click rather than the stored flag.
        PrimitiveAssociationSemantics.set(JetpassSettings_HtmlTemplateComponent.this.settings, "enabled", ControllerOperations.getLabeledInputValue(JetpassSettings_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("enableJetpassIntegration")).getWidgetId(), Boolean.class), Boolean.class);
        // Full refresh instead of a partial update: toggling the flag adds or removes the whole
        // fieldset body, which no single-widget snippet could express.
        Widget.addCommandResponseSafe(JetpassSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(JetpassSettings_HtmlTemplateComponent.this));
      }
    }));
    // Combobox selection for the connect timeout: the posted Integer is written through the
    // entity's JetpassSettingsImpl instance, not as a raw property, and the controller is then
    // told that connection settings changed.
    addEventHandler(new TemplateEventHandler(getWidget("connectTimeout").getEventName("select"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((JetpassSettingsImpl)DnqUtils.getPersistentClassInstance(JetpassSettings_HtmlTemplateComponent.this.settings, "JetpassSettings")).setConnectTimeout(ControllerOperations.getLabeledInputValue(JetpassSettings_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("connectTimeout")).getWidgetId(), Integer.class), JetpassSettings_HtmlTemplateComponent.this.settings);
        // Called after the new value has been set on the entity, so the controller sees the
        // updated timeout.
        JetpassSettings_HtmlTemplateComponent.this.controller.onConnectionSettingsChange();
      }
    }));
    // Same flow as the connect-timeout handler, but for the read timeout; both end in
    // onConnectionSettingsChange.
    addEventHandler(new TemplateEventHandler(getWidget("readTimeout").getEventName("select"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((JetpassSettingsImpl)DnqUtils.getPersistentClassInstance(JetpassSettings_HtmlTemplateComponent.this.settings, "JetpassSettings")).setReadTimeout(ControllerOperations.getLabeledInputValue(JetpassSettings_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("readTimeout")).getWidgetId(), Integer.class), JetpassSettings_HtmlTemplateComponent.this.settings);
        JetpassSettings_HtmlTemplateComponent.this.controller.onConnectionSettingsChange();
      }
    }));
    // The "setCredentialsLink" widget belongs to the "rp" child, yet its click is handled here
    // because the credentials dialog is a child of this component, not of "rp".
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "rp").getWidget("setCredentialsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((JetpassServiceCredentialsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(JetpassSettings_HtmlTemplateComponent.this).get("credentialsDialog")).show(new _FunctionTypes._void_P0_E0() {
          @Override
          public void invoke() {
            // Runs only when the dialog calls back this closure, after the user confirms the
            // credentials, and then tells the controller a service registration happened.
            JetpassSettings_HtmlTemplateComponent.this.controller.onServiceRegister();
          }
        });
      }
    }));
    // Load event of the connect-timeout combobox: builds the option list as JavaScript and returns
    // it for the client to evaluate, which fills the dropdown.
    addEventHandler(new TemplateEventHandler(getWidget("connectTimeout").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The "prefix" and "skip" event parameters are passed on to getconnectTimeoutData.
        String data = JetpassSettings_HtmlTemplateComponent.this.getconnectTimeoutData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        JetpassSettings_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Read-timeout counterpart of the handler above; it uses getreadTimeoutData and the
    // "readTimeout" widget.
    addEventHandler(new TemplateEventHandler(getWidget("readTimeout").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        String data = JetpassSettings_HtmlTemplateComponent.this.getreadTimeoutData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        JetpassSettings_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Fired when the client opens the URL inline editor: the response tells the editor widget to
    // swap in a text input prefilled with the stored URL.
    addEventHandler(new TemplateEventHandler(getWidget("jetpassURLInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Two nested builders: the outer one writes the JavaScript call, the inner one writes the
        // input's HTML, and that HTML is then escaped as a JS string literal so quotes in it
        // cannot end the script string.
        JetpassSettings_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext it) {
            it.appendIndent();
            it.appendIndent();
            it.append("cr.findGlobal(\"");
            // The widget id is escaped with JsStringUtil because it is placed inside a
            // double-quoted JavaScript string.
            it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "jetpassURLInlineEditor"))));
            it.append("\", []).setEditor(\"");
            it.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext it) {
                it.appendIndent();
                it.append("<input");
                it.append(" name=\"");
                it.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(it.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURLTextInput"))));
                it.append("\"");
                it.append(" cn=\"");
                it.append(it.getCurrentTemplateComponent().getRefPath("jetpassURLTextInput"));
                it.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(it);
                it.append(" id=\"");
                it.append(HtmlStringUtil.html(it.checkId("id", it.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURLTextInput"))));
                it.append("\"");
                it.append(" class=\"jt-input jetpass-inline-editor-text\"");
                it.append(" type=\"text\" value=\"");
                // The input's value attribute comes from registerInputValue, which pairs the
                // stored "jetpassURL" with the posted input name; the result is HTML-escaped
                // before being written, so a URL with quotes cannot break the attribute.
                it.append(HtmlStringUtil.html(it.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(PrimitiveAssociationSemantics.get(JetpassSettings_HtmlTemplateComponent.this.settings, "jetpassURL", String.class, null)), ParameterUtil.getParameterStringWithPost(it.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURLTextInput"), true, new Object[0]), false)));
                it.append("\"/>");
                it.appendNewLine();
              }
            }, false, JetpassSettings_HtmlTemplateComponent.this)));
            it.append("\");");
            it.appendNewLine();
            it.appendNewLine();
          }
        }, false, JetpassSettings_HtmlTemplateComponent.this)));
      }
    }));
    // Fired when the inline editor is submitted on the client: the response replaces the editor's
    // presentation with the same placeholder link that renderTemplate writes, so both paths show a
    // URL the same way.
    addEventHandler(new TemplateEventHandler(getWidget("jetpassURLInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Produces a script that first looks up the editor object and acts only if one exists, so
        // an editor that has already gone away on the page is skipped instead of failing.
        JetpassSettings_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext it) {
            it.appendIndent();
            it.appendIndent();
            it.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "jetpassURLInlineEditor"))));
            it.append("\", []));");
            it.appendNewLine();
            it.appendIndent();
            it.append("if (editor) {");
            it.appendNewLine();
            it.increaseIndent();
            it.appendIndent();
            // The presentation HTML is built by a nested builder and escaped as a JS string
            // literal before being handed to setPresentation.
            it.append("editor.setPresentation(\"");
            it.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext it) {
                it.appendIndent();
                it.append("<a");
                it.append(" cn=\"");
                it.append(it.getCurrentTemplateComponent().getRefPath("jetpassURL"));
                it.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(it);
                it.append(" id=\"");
                it.append(HtmlStringUtil.html(it.checkId("id", it.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURL"))));
                it.append("\"");
                it.append(" title=\"");
                it.append(HtmlStringUtil.html("Click to Edit"));
                it.append("\"");
                it.append(" class=\"jetpass-inline-editor-placeholder ");
                // The error class is added when the trimmed URL is null or empty. Example: null or
                // "   " both trim to null or "", so both get the class, while " abc " trims to
                // "abc" and does not.
                if (JetpassSettings_HtmlTemplateComponent.isEmpty_gjec3_a0b2a2a0a0a0a0a2a8a0b0a0a0a0a0a0a0a0a0a1a0a0h0a(JetpassSettings_HtmlTemplateComponent.trim_gjec3_a0a1c0c0a0a0a0a0c0i0a1a0a0a0a0a0a0a0a0a0b0a0a7a0(PrimitiveAssociationSemantics.get(JetpassSettings_HtmlTemplateComponent.this.settings, "jetpassURL", String.class, null)))) {
                  it.append("jetpass-inline-editor-empty-value-error");
                }
                it.append("\"");
                it.append(" href=\"javascript:void(0)\">");
                // defaultString replaces only null, so the text shown is "URL is required" for a
                // missing URL, an empty text for a whitespace-only URL, and for " abc " the
                // trimmed "abc", HTML-escaped.
                it.append(HtmlStringUtil.html(org.apache.commons.lang.StringUtils.defaultString(JetpassSettings_HtmlTemplateComponent.trim_gjec3_a0a0e0a0a0a0a0c0i0a1a0a0a0a0a0a0a0a0a0b0a0a7a0(PrimitiveAssociationSemantics.get(JetpassSettings_HtmlTemplateComponent.this.settings, "jetpassURL", String.class, null)), "URL is required")));
                it.append("</a>");
                it.appendNewLine();
              }
            }, false, JetpassSettings_HtmlTemplateComponent.this)));
            it.append("\");");
            it.appendNewLine();
            it.decreaseIndent();
            it.appendIndent();
            it.append("}");
            it.appendNewLine();
            it.appendNewLine();
            it.appendNewLine();
          }
        }, false, JetpassSettings_HtmlTemplateComponent.this)));
      }
    }));
    // Method-call event sent from the client with the new URL; it hands the "__param__value" event
    // parameter to setJetpassURL, which persists it and answers the page.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setJetpassURL")) {
      @Override
      public void handle() {
        JetpassSettings_HtmlTemplateComponent.this.setJetpassURL(ControllerOperations.getEventParameter("__param__value", String.class));
      }
    });
  }

  /**
   * Fluent setter that returns this so calls can be chained; the stored entity is overwritten
   * again when onEnter runs.
   */
  public JetpassSettings_HtmlTemplateComponent append$Settings(Entity arg) {
    this.settings = arg;
    return this;
  }

  /**
   * Entry hook: loads the settings entity and creates the controller, giving it this component;
   * the handlers and child parameters depend on both being set here.
   */
  @Override
  protected void onEnter() {
    this.settings = (Entity)ServiceLocator.getBean("jetpassSettings");
    this.controller = new JetpassSettingsController(this);
  }

  /**
   * Writes the component's HTML into builderContext. Child components are attached and built
   * inline at the point in the markup where they appear, so the order of the steps below is the
   * order of the page.
   */
  @Override
  protected void renderTemplate(Map<String, Object> paramMap, TBuilderContext builderContext) {
    // The id of the outer "js" div is also recorded as the refresh element, which lets a later
    // HtmlTemplate.refresh, such as the one in the checkbox handler, re-render into the same
    // element.
    String parameterString = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("js"));
    setRefreshElementId(parameterString);
    // If the base class renders this component hidden, nothing else is written; the refresh id has
    // already been set above, so the element can still be found later.
    if (tryRenderHidden(paramMap, builderContext, parameterString)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("js"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("js"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJetpassIntegration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJetpassIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJetpassIntegration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is checked when the value from registerInputValue converts to true. That value,
    // not the stored flag itself, decides the state, so a posted checkbox value can take
    // precedence over the model while the page is re-rendered.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJetpassIntegration"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Enable JetPass Integration");
    builderContext.appendNewLine();
    // The status child receives only the settings entity; a fresh parameter map is built for each
    // child so that no child's parameters leak into another's.
    Map<String, Object> paramsMap = new StringHashMap();
    paramsMap.put("settings", settings);
    {
      TemplateComponent parent_ = builderContext.getCurrentTemplateComponent();
      String childRefName_ = "status";
      // An existing child with the same reference name from the previous render is reused, so its
      // server-side state survives re-rendering; with no parent component there is nothing to
      // reuse from.
      TemplateComponent status = (parent_ == null ? null : builderContext.getOldChildTemplateComponent(childRefName_));
      // Three cases: no parent means a standalone child; a parent with no old child means a new
      // attached child; otherwise the old child is kept and only its parameters are replaced.
      if (parent_ == null) {
        status = new JetpassConnectionStatus_HtmlTemplateComponent();
        status.setTemplateParameters(paramsMap);
      } else if (status == null) {
        status = new JetpassConnectionStatus_HtmlTemplateComponent(parent_, childRefName_, paramsMap);
      } else {
        status.setTemplateParameters(paramsMap);
      }
      // The reference name is set on every path, including the standalone one, whose constructor
      // does not take a name.
      status.setRefName("status");
      if (parent_ != null) {
        // The child is registered under its template name, which is how later lookups by name,
        // such as the credentials dialog lookup in the click handler, find it.
        parent_.addChildTemplateComponent(status.getTemplateName(), status);
      }
      TemplateComponent.buildTemplateComponent(status, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Everything up to the closing fieldset tag is written only while "enabled" is true, which is
    // why the checkbox handler refreshes the whole component.
    if (PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jetpassURLTextInputLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURLTextInputLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is the parameter id of the text input, which exists only while
      // the inline editor is open on the client.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURLTextInput")));
      builderContext.append("\">JetPass URL</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Empty span marking the inline editor; its pid names the placeholder link shown when not
      // editing, and its eid names the text input shown while editing, so the client script can
      // switch between the two.
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jetpassURLInlineEditor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURLInlineEditor"))));
      builderContext.append("\"");
      builderContext.append(" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURL"))));
      builderContext.append("\" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURLTextInput"))));
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jetpassURL"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jetpassURL"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Click to Edit"));
      builderContext.append("\"");
      builderContext.append(" class=\"jetpass-inline-editor-placeholder ");
      // Same empty test as the submit handler: the trimmed URL being null or "" adds the error
      // class, so a URL of only spaces is marked as missing.
      if (isEmpty_gjec3_a0b2a01a5a0a0a0m0d0f0c0d(trim_gjec3_a0a1c0k0f0a0a0a21a3a5a2a3(PrimitiveAssociationSemantics.get(settings, "jetpassURL", String.class, null)))) {
        builderContext.append("jetpass-inline-editor-empty-value-error");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // Initial link text: the trimmed URL, or "URL is required" when the stored URL is null. This
      // matches what the submit handler writes after an edit.
      builderContext.append(HtmlStringUtil.html(org.apache.commons.lang.StringUtils.defaultString(trim_gjec3_a0a0m0f0a0a0a21a3a5a2a3(PrimitiveAssociationSemantics.get(settings, "jetpassURL", String.class, null)), "URL is required")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("connectTimeoutLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeoutLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeout")));
      builderContext.append("\">Connect Timeout</label>");
      builderContext.appendNewLine();
      // The connect timeout is read through JetpassSettingsImpl and then passed through
      // registerInputValue, and the resulting Integer drives every attribute of the combobox
      // below.
      Integer value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Integer>(((JetpassSettingsImpl)DnqUtils.getPersistentClassInstance(settings, "JetpassSettings")).getConnectTimeout(settings)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeout"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("connectTimeout"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeout"))));
      builderContext.append("\"");
      // Both _valueId on the wrapper and valueId on the input carry the same converter string of
      // the value, so the client combobox knows the selected id without parsing the display text.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeout"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null timeout gives the input the "empty" class and an empty value; otherwise the display
      // text is the number followed by " seconds", for example 30 gives "30 seconds".
      if (value == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(value == null ?
        "" :
        new _FunctionTypes._return_P1_E0<String, Integer>() {
          public String invoke(Integer it) {
            return it + " seconds";
          }
        }.invoke(value)
      ));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeoutLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeoutLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeout")));
      builderContext.append("\">Read Timeout</label>");
      builderContext.appendNewLine();
      // Read-timeout copy of the connect-timeout block: the same registerInputValue step, the same
      // null handling and the same " seconds" formatting, but tied to the "readTimeout" widget.
      Integer value1 = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Integer>(((JetpassSettingsImpl)DnqUtils.getPersistentClassInstance(settings, "JetpassSettings")).getReadTimeout(settings)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeout"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeout"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeout"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeout"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      if (value1 == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(value1 == null ?
        "" :
        new _FunctionTypes._return_P1_E0<String, Integer>() {
          public String invoke(Integer it) {
            return it + " seconds";
          }
        }.invoke(value1)
      ));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The register panel and the export panel both receive the settings entity and the shared
    // controller, so changes they make go through the same controller this component uses.
    Map<String, Object> paramsMap1 = new StringHashMap();
    paramsMap1.put("settings", settings);
    paramsMap1.put("controller", controller);
    {
      TemplateComponent parent_ = builderContext.getCurrentTemplateComponent();
      String childRefName_ = "rp";
      TemplateComponent rp = (parent_ == null ? null : builderContext.getOldChildTemplateComponent(childRefName_));
      if (parent_ == null) {
        rp = new RegisterPanel_HtmlTemplateComponent();
        rp.setTemplateParameters(paramsMap1);
      } else if (rp == null) {
        rp = new RegisterPanel_HtmlTemplateComponent(parent_, childRefName_, paramsMap1);
      } else {
        rp.setTemplateParameters(paramsMap1);
      }
      rp.setRefName("rp");
      if (parent_ != null) {
        parent_.addChildTemplateComponent(rp.getTemplateName(), rp);
      }
      TemplateComponent.buildTemplateComponent(rp, builderContext);
    }
    Map<String, Object> paramsMap2 = new StringHashMap();
    paramsMap2.put("settings", settings);
    paramsMap2.put("controller", controller);
    {
      TemplateComponent parent_ = builderContext.getCurrentTemplateComponent();
      String childRefName_ = "ep";
      TemplateComponent ep = (parent_ == null ? null : builderContext.getOldChildTemplateComponent(childRefName_));
      if (parent_ == null) {
        ep = new ExportPanel_HtmlTemplateComponent();
        ep.setTemplateParameters(paramsMap2);
      } else if (ep == null) {
        ep = new ExportPanel_HtmlTemplateComponent(parent_, childRefName_, paramsMap2);
      } else {
        ep.setTemplateParameters(paramsMap2);
      }
      ep.setRefName("ep");
      if (parent_ != null) {
        parent_.addChildTemplateComponent(ep.getTemplateName(), ep);
      }
      TemplateComponent.buildTemplateComponent(ep, builderContext);
    }
    // The credentials dialog takes no parameters; it is shown later by the register-link click
    // handler, which finds it through the name registered below.
    Map<String, Object> paramsMap3 = new StringHashMap();
    {
      TemplateComponent parent_ = builderContext.getCurrentTemplateComponent();
      String childRefName_ = "credentialsDialog";
      TemplateComponent credentialsDialog = (parent_ == null ? null : builderContext.getOldChildTemplateComponent(childRefName_));
      if (parent_ == null) {
        credentialsDialog = new JetpassServiceCredentialsDialog_HtmlTemplateComponent();
        credentialsDialog.setTemplateParameters(paramsMap3);
      } else if (credentialsDialog == null) {
        credentialsDialog = new JetpassServiceCredentialsDialog_HtmlTemplateComponent(parent_, childRefName_, paramsMap3);
      } else {
        credentialsDialog.setTemplateParameters(paramsMap3);
      }
      credentialsDialog.setRefName("credentialsDialog");
      if (parent_ != null) {
        parent_.addChildTemplateComponent(credentialsDialog.getTemplateName(), credentialsDialog);
      }
      // The dialog is wrapped with shouldRenderUnWrapped returning false before it is built.
      new AbstractWrapper(credentialsDialog) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Built after its siblings and just before the outer div closes, so the dialog's markup sits
      // inside this component's element.
      TemplateComponent.buildTemplateComponent(credentialsDialog, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child component tree without writing HTML. It creates or reuses the same four
   * children with the same parameters, in the same order as renderTemplate, so both paths leave an
   * identical tree.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> paramMap, TBuilderContext builderContext) {
    {
      TemplateComponent parent_ = builderContext.getCurrentTemplateComponent();
      Map<String, Object> paramsMap = new StringHashMap();
      paramsMap.put("settings", settings);
      // Same three-way choice as in renderTemplate: a standalone child when there is no parent,
      // reuse of the old "status" child when one exists, otherwise a new attached child.
      TemplateComponent status = (parent_ == null ? null : builderContext.getOldChildTemplateComponent("status"));
      if (parent_ == null) {
        status = new JetpassConnectionStatus_HtmlTemplateComponent(paramsMap);
      } else if (status == null) {
        status = new JetpassConnectionStatus_HtmlTemplateComponent(parent_, "status", paramsMap);
      } else {
        status.setTemplateParameters(paramsMap);
      }
      if (parent_ != null) {
        parent_.addChildTemplateComponent(status.getTemplateName(), status);
      }
      // Recurses into the child's own tree building, so the whole subtree is refreshed, not just
      // this level.
      TemplateComponent.buildComponentTree(status, builderContext);
    }
    {
      TemplateComponent parent_ = builderContext.getCurrentTemplateComponent();
      Map<String, Object> paramsMap = new StringHashMap();
      paramsMap.put("settings", settings);
      paramsMap.put("controller", controller);
      TemplateComponent rp = (parent_ == null ? null : builderContext.getOldChildTemplateComponent("rp"));
      if (parent_ == null) {
        rp = new RegisterPanel_HtmlTemplateComponent(paramsMap);
      } else if (rp == null) {
        rp = new RegisterPanel_HtmlTemplateComponent(parent_, "rp", paramsMap);
      } else {
        rp.setTemplateParameters(paramsMap);
      }
      if (parent_ != null) {
        parent_.addChildTemplateComponent(rp.getTemplateName(), rp);
      }
      TemplateComponent.buildComponentTree(rp, builderContext);
    }
    {
      TemplateComponent parent_ = builderContext.getCurrentTemplateComponent();
      Map<String, Object> paramsMap = new StringHashMap();
      paramsMap.put("settings", settings);
      paramsMap.put("controller", controller);
      TemplateComponent ep = (parent_ == null ? null : builderContext.getOldChildTemplateComponent("ep"));
      if (parent_ == null) {
        ep = new ExportPanel_HtmlTemplateComponent(paramsMap);
      } else if (ep == null) {
        ep = new ExportPanel_HtmlTemplateComponent(parent_, "ep", paramsMap);
      } else {
        ep.setTemplateParameters(paramsMap);
      }
      if (parent_ != null) {
        parent_.addChildTemplateComponent(ep.getTemplateName(), ep);
      }
      TemplateComponent.buildComponentTree(ep, builderContext);
    }
    {
      TemplateComponent parent_ = builderContext.getCurrentTemplateComponent();
      // Empty parameter map, as in renderTemplate, so the dialog's parameters match on both paths.
      Map<String, Object> paramsMap = new StringHashMap();
      TemplateComponent credentialsDialog = (parent_ == null ? null : builderContext.getOldChildTemplateComponent("credentialsDialog"));
      if (parent_ == null) {
        credentialsDialog = new JetpassServiceCredentialsDialog_HtmlTemplateComponent(paramsMap);
      } else if (credentialsDialog == null) {
        credentialsDialog = new JetpassServiceCredentialsDialog_HtmlTemplateComponent(parent_, "credentialsDialog", paramsMap);
      } else {
        credentialsDialog.setTemplateParameters(paramsMap);
      }
      if (parent_ != null) {
        parent_.addChildTemplateComponent(credentialsDialog.getTemplateName(), credentialsDialog);
      }
      TemplateComponent.buildComponentTree(credentialsDialog, builderContext);
    }
  }

  /**
   * Saves a new JetPass URL and answers the client. On success it closes the inline editor and
   * updates the link text. On a constraint failure it rolls back and highlights the input with the
   * messages. Any other runtime failure rolls back and is thrown again.
   */
  private void setJetpassURL(final String url) {
    try {
      // The raw value is stored without trimming; only the display code trims it.
      PrimitiveAssociationSemantics.set(settings, "jetpassURL", url, String.class);
      // Commits now so that constraint checks run here and a ConstraintsValidationException is
      // raised inside this try block, before any success response is queued.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Success script: submits the client-side inline editor, then sets the placeholder link's
      // text to the new URL.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext it) {
          it.appendIndent();
          it.appendIndent();
          it.append("cr.findGlobal(\"");
          it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "jetpassURLInlineEditor"))));
          it.append("\", []).submit();");
          it.appendNewLine();
          it.appendIndent();
          it.append("$(cr.findGlobal(\"");
          it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "jetpassURL"))));
          it.append("\", [])).text(\"");
          // The link text is the untrimmed URL as sent, escaped as a JS string literal; the
          // trimmed form and the error class appear only after a later render or submit event.
          it.append(JsStringUtil.stringLiteral(url));
          it.append("\");");
          it.appendNewLine();
          it.appendNewLine();
        }
      }, false, this)));
      // The controller is notified only after a successful commit; an exception thrown from it is
      // also caught below and aborts the session.
      this.controller.onConnectionSettingsChange();
    } catch (final ConstraintsValidationException e) {
      // Rolls back the intermediate changes so that the rejected URL does not remain on the entity
      // for the rest of the session.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext it) {
            it.appendIndent();
            it.appendIndent();
            it.append("cr.findGlobal(\"");
            it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "jetpassURLTextInput"))));
            it.append("\", []).highlight(\"");
            // Joins the display message of every violation with ", ". Example: two violations with
            // messages "A" and "B" highlight the input with "A, B".
            it.append(JsStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(e.getCauses()).select(new ISelector<DataIntegrityViolationException, String>() {
              public String select(DataIntegrityViolationException x) {
                return x.getDisplayMessage();
              }
            }), ", ")));
            it.append("\");");
            it.appendNewLine();
            it.appendNewLine();
          }
        }, false, this)));
      }
    } catch (RuntimeException e) {
      // Any other runtime failure also aborts the intermediate changes before being rethrown, so
      // the caller never sees a half-applied URL.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      throw e;
    }
  }

  /**
   * Returns a script that fills the connect-timeout combobox with every value in
   * JetpassSettingsImpl.TIMEOUTS, as {text, id, empty} objects, and then calls update on the
   * widget.
   */
  public String getconnectTimeoutData(final String prefix, final Integer skip) {
    final Iterable<Integer> records = JetpassSettingsImpl.TIMEOUTS;
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The total count of timeouts; since from is 0 and to equals this count, the loop below can
    // emit every record.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        it.appendIndent();
        it.appendIndent();
        it.append("var a = [");
        boolean first = true;
        // Display text for an option is the value plus " seconds", the same format renderTemplate
        // uses for the input's value, so a chosen option and the rendered input read alike.
        _FunctionTypes._return_P1_E0<? extends String, ? super Integer> renderer = new _FunctionTypes._return_P1_E0<String, Integer>() {
          public String invoke(Integer it) {
            return it + " seconds";
          }
        };
        int count = 0;
        // Starts at from, which is 0 here, and stops after to records. Example: with five
        // timeouts, from 0 and to 5, all five are written, with commas between them but not before
        // the first.
        Iterator<Integer> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() == true && count < to.value) {
          count++;
          final int r = iter.next();
          if (!(first)) {
            it.append(",");
          } else {
            first = false;
          }
          it.append("{text: \"");
          it.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          it.append("\", id: \"");
          // The option id is the string form produced by the "typeConvertManager" bean; it is what
          // renderTemplate puts in valueId, which lets the combobox match the stored value to an
          // option.
          it.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(r))));
          {
            it.append("\", empty: false}");
          }
        }
        // With to equal to the full count the iterator is always exhausted here, so the else
        // branch runs and size becomes 0 plus the number written, with exactSize set to true.
        if (iter.hasNext() == true) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        it.append("];");
        it.appendNewLine();
        it.appendIndent();
        // The options array is declared as "a" and handed to the connectTimeout widget's update
        // call in the same script, so both parts must stay in this order.
        it.append("cr.findGlobal(\"");
        it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "connectTimeout"))));
        it.append("\", []).update(a)");
        {
          it.append(";");
          it.appendNewLine();
          it.appendNewLine();
        }
      }
    }, false, JetpassSettings_HtmlTemplateComponent.this);
    return data;
  }

  /**
   * Same as getconnectTimeoutData, but the script ends with an update on the "readTimeout" widget;
   * both lists come from the same TIMEOUTS sequence.
   */
  public String getreadTimeoutData(final String prefix, final Integer skip) {
    final Iterable<Integer> records = JetpassSettingsImpl.TIMEOUTS;
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // Count of all timeouts; with from 0 and to equal to this count, the whole list is written.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        it.appendIndent();
        it.appendIndent();
        it.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Integer> renderer = new _FunctionTypes._return_P1_E0<String, Integer>() {
          public String invoke(Integer it) {
            return it + " seconds";
          }
        };
        int count = 0;
        Iterator<Integer> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() == true && count < to.value) {
          count++;
          final int r = iter.next();
          if (!(first)) {
            it.append(",");
          } else {
            first = false;
          }
          it.append("{text: \"");
          it.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          it.append("\", id: \"");
          it.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(r))));
          {
            it.append("\", empty: false}");
          }
        }
        // As in the connect-timeout version, the iterator is exhausted after a full pass, so size
        // is set to the number of records written.
        if (iter.hasNext() == true) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        it.append("];");
        it.appendNewLine();
        it.appendIndent();
        it.append("cr.findGlobal(\"");
        it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "readTimeout"))));
        it.append("\", []).update(a)");
        {
          it.append(";");
          it.appendNewLine();
          it.appendNewLine();
        }
      }
    }, false, JetpassSettings_HtmlTemplateComponent.this);
    return data;
  }

  /**
   * Null-tolerant static getter: returns null when no component is given, otherwise the current
   * settings entity.
   */
  public static Entity get$Settings(JetpassSettings_HtmlTemplateComponent thisComponent) {
    if (thisComponent != null) {
      return thisComponent.settings;
    }
    return null;
  }

  /**
   * Null-tolerant static setter: it returns the value it assigned, or null without assigning
   * anything when the component is null.
   */
  public static Entity set$Settings(JetpassSettings_HtmlTemplateComponent thisComponent, Entity p) {
    if (thisComponent != null) {
      return thisComponent.settings = p;
    }
    return null;
  }

  /**
   * True for null or the empty string only; it does not trim, so callers pass an already trimmed
   * value to treat whitespace-only URLs as empty.
   */
  public static boolean isEmpty_gjec3_a0b2a2a0a0a0a0a2a8a0b0a0a0a0a0a0a0a0a0a1a0a0h0a(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null-safe trim: null stays null, which lets defaultString later replace it with "URL is
   * required".
   */
  public static String trim_gjec3_a0a1c0c0a0a0a0a0c0i0a1a0a0a0a0a0a0a0a0a0b0a0a7a0(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * Same null-safe trim as above, used for the link text in the submit handler.
   */
  public static String trim_gjec3_a0a0e0a0a0a0a0c0i0a1a0a0a0a0a0a0a0a0a0b0a0a7a0(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * Null-or-empty test used by renderTemplate when choosing the error class; it matches the one
   * used by the submit handler.
   */
  public static boolean isEmpty_gjec3_a0b2a01a5a0a0a0m0d0f0c0d(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null-safe trim feeding the empty test in renderTemplate.
   */
  public static String trim_gjec3_a0a1c0k0f0a0a0a21a3a5a2a3(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * Null-safe trim feeding the link text in renderTemplate; null passes through so the "URL is
   * required" default can apply.
   */
  public static String trim_gjec3_a0a0m0f0a0a0a21a3a5a2a3(String str) {
    return str == null ? null : str.trim();
  }
}
