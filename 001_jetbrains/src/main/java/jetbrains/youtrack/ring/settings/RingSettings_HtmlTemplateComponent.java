/*
 * Renders a settings panel bound to one persisted settings entity and answers the browser events
 * that edit it. onEnter loads the entity and creates a controller, and both are kept in fields
 * that every render pass and handler reads. renderTemplate writes an enable checkbox with a status
 * child. Only while the entity's "enabled" property is true, it also writes the URL inline editor,
 * two timeout comboboxes and the "rsp", "rp" and "ep" panels; a credentials dialog child is always
 * written. doBuildComponentTree builds the same children without markup. initEventHandlers ties
 * widget events to property writes, controller notifications or JavaScript responses evaluated on
 * the client.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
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
 * Both fields below are assigned in onEnter, so handlers registered in initEventHandlers read
 * whatever entity and controller the latest entry produced.
 */
public class RingSettings_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The entity whose "enabled" and "url" properties, and whose timeouts (read and written through
   * RingSettingsImpl), drive the markup; append$Settings and set$Settings can also replace it.
   */
  private Entity settings;
  /**
   * Built in onEnter around this component; it is passed to the status, "rp" and "ep" children and
   * is notified after timeout, URL and registration changes.
   */
  private RingSettingsController controller;

  /**
   * Child form with parameters: no action controller, so the component is reached through its
   * parent.
   */
  public RingSettings_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final  Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without parameters; the template name still comes from the caller.
   */
  public RingSettings_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form: an action controller and no parent template component.
   */
  public RingSettings_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final  Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Form that takes both an action controller and a parent template component.
   */
  public RingSettings_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final  Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with parameters; the template name is fixed to "RingSettings".
   */
  public RingSettings_HtmlTemplateComponent(final  Map<String, Object> templateParameters) {
    super(null, null, "RingSettings", templateParameters);
  }

  /**
   * Root form with the fixed "RingSettings" template name and no parameters.
   */
  public RingSettings_HtmlTemplateComponent() {
    super(null, null, "RingSettings");
  }

  /**
   * Each handler is keyed by a widget's event name, so the ref names used here
   * ("enableRingIntegration", "connectTimeout", "readTimeout", "ringURLInlineEditor") must match
   * the names that renderTemplate writes into the cn and id attributes.
   */
  protected void initEventHandlers() {
    // INPUT handlers
    addEventHandler(new TemplateEventHandler(getWidget("enableRingIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Reads the posted checkbox value as a Boolean and stores it in "enabled". A refresh is
        // needed because renderTemplate and doBuildComponentTree add the URL, timeout and panel
        // parts only while "enabled" is true.
        PrimitiveAssociationSemantics.set(settings, "enabled", ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableRingIntegration")).getWidgetId(), Boolean.class), Boolean.class);
        // Re-renders this whole component, so turning the checkbox on shows the fieldset contents
        // and turning it off removes them.
        Widget.addCommandResponseSafe(RingSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(RingSettings_HtmlTemplateComponent.this));
      }
    }));
    // Fires when the user picks an entry in the connect-timeout combobox; the chosen value arrives
    // as an Integer through the labeled input.
    addEventHandler(new TemplateEventHandler(getWidget("connectTimeout").getEventName("select"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "RingSettings")).setConnectTimeout(ControllerOperations.<Integer>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("connectTimeout")).getWidgetId(), Integer.class), settings);
        // The controller is told only after the new timeout is written, so it sees the updated
        // value on the entity.
        controller.onConnectionSettingsChange();
      }
    }));
    // Same flow as the connect-timeout handler, but for the read-timeout combobox and its setter.
    addEventHandler(new TemplateEventHandler(getWidget("readTimeout").getEventName("select"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "RingSettings")).setReadTimeout(ControllerOperations.<Integer>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("readTimeout")).getWidgetId(), Integer.class), settings);
        // Notifies the controller after the read timeout has been written to the entity.
        controller.onConnectionSettingsChange();
      }
    }));
    // This widget belongs to the "rp" child, so the lookup depends on that child existing in the
    // tree; "rp" is only built while "enabled" is true.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.<RegisterPanel_HtmlTemplateComponent>getChild(RingSettings_HtmlTemplateComponent.this, "rp").getWidget("setCredentialsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ((CredentialsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(RingSettings_HtmlTemplateComponent.this).get("credentialsDialog")).show(new _FunctionTypes._void_P0_E0() {

          public void invoke() {
            // Runs when the credentials dialog invokes the callback handed to show, which notifies
            // the controller that registration was requested.
            controller.onServiceRegister();
          }
        });
      }
    }));
    // The client asks for the combobox options through a "Load" event; the returned string is
    // JavaScript that the client evaluates.
    addEventHandler(new TemplateEventHandler(getWidget("connectTimeout").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // The "prefix" and "skip" event parameters are read here and passed along to
        // getconnectTimeoutData.
        String data = getconnectTimeoutData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        // The data string already contains the update call for the combobox, so sending it as an
        // eval response is enough to fill the list.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Option loading for the read-timeout combobox, built the same way as for connect timeout.
    addEventHandler(new TemplateEventHandler(getWidget("readTimeout").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // The "prefix" and "skip" event parameters are passed to getreadTimeoutData.
        String data = getreadTimeoutData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Inline editor handlers
    addEventHandler(new TemplateEventHandler(getWidget("ringURLInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {

      // When the client opens the URL inline editor, the server answers with a script that
      // installs an editor input inside the editor widget.
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            // The widget id is wrapped by JsStringUtil.stringLiteral because it is written inside
            // a double-quoted JavaScript string.
            builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ringURLInlineEditor"))));
            builderContext.append("\", []).setEditor(\"");
            // The input markup is produced by a nested ContentBuilder and then escaped as a whole.
            // The HTML string becomes one JavaScript string literal, which is passed to setEditor.
            builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                // The input's name and id come from the "ringURLTextInput" labeled input, the same
                // id that the span's eid attribute points to. Its value is what registerInputValue
                // returns for the stored "url" and the posted parameter name.
                builderContext.append("<input");builderContext.append(" name=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURLTextInput"))));builderContext.append("\"");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ringURLTextInput"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURLTextInput"))));builderContext.append("\"");builderContext.append(" class=\"jt-input ring-inline-editor-text\"");builderContext.append(" type=\"text\" value=\"");builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(settings, "url", String.class,  null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURLTextInput"), true), false)));builderContext.append("\"/>");
                builderContext.appendNewLine();
              }
            }, false, RingSettings_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, RingSettings_HtmlTemplateComponent.this)));
      }
    }));
    // Runs when the inline editor submits; it swaps the editor's presentation back to the
    // placeholder anchor showing the stored URL.
    addEventHandler(new TemplateEventHandler(getWidget("ringURLInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            // Looks the editor up through its widget id; the following "if (editor)" check lets
            // the script do nothing when no editor object is found on the client.
            builderContext.appendIndent();builderContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ringURLInlineEditor"))));
            builderContext.append("\", []));");
            builderContext.appendNewLine();
            builderContext.appendIndent();builderContext.append("if (editor) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // The presentation markup is again built by a nested builder and escaped into one
            // string literal.
            builderContext.appendIndent();builderContext.append("editor.setPresentation(\"");
            builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                // The anchor gets the error class when the trimmed URL is null or empty. For
                // example, "  " trims to "" and so gets the error class, while " a " trims to "a"
                // and does not. The same markup is written in renderTemplate, so changes must be
                // made in both places.
                builderContext.append("<a");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ringURL"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURL"))));builderContext.append("\"");builderContext.append(" title=\"");builderContext.append(HtmlStringUtil.html("Click to Edit"));builderContext.append("\"");builderContext.append(" class=\"ring-inline-editor-placeholder ");if (isEmpty(trim(((String) PrimitiveAssociationSemantics.get(settings, "url", String.class,  null))))){builderContext.append("ring-inline-editor-empty-value-error");}
                // defaultString replaces only null. A missing URL shows "URL is required", while a
                // blank URL such as "  " trims to "" and shows empty text.
                builderContext.append("\"");builderContext.append(" href=\"javascript:void(0)\">");builderContext.append(HtmlStringUtil.html(org.apache.commons.lang.StringUtils.defaultString(trimDefault(((String) PrimitiveAssociationSemantics.get(settings, "url", String.class,  null))), "URL is required")));builderContext.append("</a>");
                builderContext.appendNewLine();
              }
            }, false, RingSettings_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            // The decrease pairs with the increase done after "if (editor) {", which keeps the
            // closing brace at the outer indent.
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, RingSettings_HtmlTemplateComponent.this)));
      }
    }));
    // Rest handlers
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setRingURL")) {

      public void handle() {
        setRingURL(ControllerOperations.<String>getEventParameter("__param__value", String.class));
      }
    });
  }

  /**
   * Fluent setter that returns this so it can be chained after construction.
   */
  public RingSettings_HtmlTemplateComponent append$Settings(Entity settings) {
    this.settings = settings;
    return this;
  }

  /**
   * Each entry reloads the entity from the "ringSettings" bean, replacing any value set through
   * append$Settings or set$Settings. It also builds a fresh controller bound to this component.
   */
  protected void onEnter() {
    settings = (Entity)ServiceLocator.getBean("ringSettings");
    controller = new RingSettingsController(this);
  }

  /**
   * Writes the panel's HTML into builderContext. Child components are reused by name across
   * renders, so their state survives a refresh.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id of the root div; it is recorded with setRefreshElementId so a refresh replaces this
    // element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("js"));
    setRefreshElementId(id);
    // try to render Hidden template
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Root div whose cn is the ref path of "js" and whose id comes from the same labeled input
    // name used for the refresh id.
    builderContext.append("<div");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("js"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("js"))));builderContext.append("\"");builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The checkbox gets "checked" when the value returned by registerInputValue, given the stored
    // "enabled" value and the posted parameter name, converts to true through InputUtil.toBoolean.
    builderContext.appendIndent();builderContext.append("<input");builderContext.append(" name=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRingIntegration"))));builderContext.append("\"");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRingIntegration"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRingIntegration"))));builderContext.append("\"");builderContext.append(" class=\"jt-input\"");builderContext.append(" type=\"checkbox\"");if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class,  null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRingIntegration"), true), false))) {builderContext.append(" checked=\"checked\"");}
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("Enable Ring Integration");
    builderContext.appendNewLine();
    // The status child receives the same entity and controller as this component.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("settings", settings);
    childTemplateParameters.put("controller", controller);
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    RingConnectionStatus_HtmlTemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "status";
      // Reuses the child built in the previous pass under the name "status" and only swaps its
      // parameters. A new instance is created only on the first pass.
      childTemplateComponent = builderContext.<RingConnectionStatus_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new RingConnectionStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current template component, the child is built detached, with no controller,
      // parent or name.
      childTemplateComponent = new RingConnectionStatus_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("status");
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registers the child under its template name; handlers find children this way, for example
      // "credentialsDialog" through getChildrenTemplateComponents.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The status child is rendered inside the h5, so it appears next to the checkbox title.
    TemplateComponent.buildTemplateComponent((TemplateComponent)childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<fieldset class=\"jt-fieldset\"");builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Everything from here to the closing brace before "</fieldset>" is written only while
    // "enabled" is true. The same condition guards the children in doBuildComponentTree.
    if ((Boolean)PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class,  null)) {
      builderContext.appendIndent();builderContext.append("<div");builderContext.append(" class=\"jt-fieldset-pair\"");builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The label's for attribute points to the editor input id "ringURLTextInput", not to the
      // anchor shown by default.
      builderContext.appendIndent();builderContext.append("<label");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ringURLTextInputLabel"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURLTextInputLabel"))));builderContext.append("\"");builderContext.append(" for=\"");builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURLTextInput")));builderContext.append("\">Ring URL</label>");
      builderContext.appendNewLine();
      // The span is the inline editor widget. Its pid attribute names the presentation anchor
      // "ringURL" and its eid attribute names the editor input, which ties the client widget to
      // both elements.
      builderContext.appendIndent();builderContext.append("<span");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ringURLInlineEditor"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURLInlineEditor"))));builderContext.append("\"");builderContext.append(" pid=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURL"))));builderContext.append("\" eid=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURLTextInput"))));builderContext.append("\"></span>");
      builderContext.appendNewLine();
      // The presentation anchor matches the markup built by the submit handler, so the panel looks
      // the same after a full render and after an inline edit. The error class is chosen the same
      // way: null or trimmed-empty URLs get it.
      builderContext.appendIndent();builderContext.append("<a");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ringURL"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ringURL"))));builderContext.append("\"");builderContext.append(" title=\"");builderContext.append(HtmlStringUtil.html("Click to Edit"));builderContext.append("\"");builderContext.append(" class=\"ring-inline-editor-placeholder ");if (isEmptyValue(trimValue(((String) PrimitiveAssociationSemantics.get(settings, "url", String.class,  null))))){builderContext.append("ring-inline-editor-empty-value-error");}
      // A null URL shows "URL is required"; any other value is shown trimmed and HTML-escaped.
      builderContext.append("\"");builderContext.append(" href=\"javascript:void(0)\">");builderContext.append(HtmlStringUtil.html(org.apache.commons.lang.StringUtils.defaultString(trimDisplay(((String) PrimitiveAssociationSemantics.get(settings, "url", String.class,  null))), "URL is required")));builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair\"");builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<label");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("connectTimeoutLabel"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeoutLabel"))));builderContext.append("\"");builderContext.append(" for=\"");builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeout")));builderContext.append("\">Connect Timeout</label>");
      builderContext.appendNewLine();
      // The combobox value comes from registerInputValue, given the stored connect timeout and the
      // posted parameter name, and may be null. It feeds _valueId, valueId and the visible text.
      final Integer value = ((Integer)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((RingSettingsImpl)DnqUtils.getPersistentClassInstance(settings, "RingSettings")).getConnectTimeout(settings)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeout"), true), false));
      // _valueId carries the current value's string form, so the client combobox knows which
      // option is selected.
      builderContext.appendIndent();builderContext.append("<div");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("connectTimeout"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeout"))));builderContext.append("\"");builderContext.append(" class=\"combobox ring-combo\" customClass=\"ring-combo\" _valueId=\"");builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // A null value adds the "empty" class to the input.
      builderContext.appendIndent();builderContext.append("<input name=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectTimeout"))));builderContext.append("\" autocomplete=\"off\" class=\"");if (value == null){builderContext.append("empty");}
      // The visible text appends " seconds" to the number, so 30 is shown as "30 seconds"; a null
      // value gives an empty string.
      builderContext.append("\" value=\"");builderContext.append(HtmlStringUtil.html((value == null) ? "" : new _FunctionTypes._return_P1_E0<String, Integer>() {

        public String invoke(Integer it) {
          return it + " seconds";
        }
      }.invoke(value)));builderContext.append("\" valueId=\"");builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair\"");builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Read-timeout label; its for attribute targets the "readTimeout" input id.
      builderContext.appendIndent();builderContext.append("<label");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeoutLabel"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeoutLabel"))));builderContext.append("\"");builderContext.append(" for=\"");builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeout")));builderContext.append("\">Read Timeout</label>");
      builderContext.appendNewLine();
      // Same as the connect timeout: the stored read timeout is registered together with the
      // posted parameter name, and the result may be null.
      final Integer value1 = ((Integer)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((RingSettingsImpl)DnqUtils.getPersistentClassInstance(settings, "RingSettings")).getReadTimeout(settings)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeout"), true), false));
      builderContext.appendIndent();builderContext.append("<div");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeout"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeout"))));builderContext.append("\"");builderContext.append(" class=\"combobox ring-combo\" customClass=\"ring-combo\" _valueId=\"");builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // A null read timeout adds the "empty" class to the input.
      builderContext.appendIndent();builderContext.append("<input name=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeout"))));builderContext.append("\" autocomplete=\"off\" class=\"");if (value1 == null){builderContext.append("empty");}
      // The displayed text follows the same "N seconds" format as the option list from
      // getreadTimeoutData, so the selected text matches an option's text.
      builderContext.append("\" value=\"");builderContext.append(HtmlStringUtil.html((value1 == null) ? "" : new _FunctionTypes._return_P1_E0<String, Integer>() {

        public String invoke(Integer it) {
          return it + " seconds";
        }
      }.invoke(value1)));builderContext.append("\" valueId=\"");builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-descr\"></div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");
      builderContext.appendNewLine();
      // The "rsp" panel receives an empty parameter map.
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      RunSyncPanel_HtmlTemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName1 = "rsp";
        childTemplateComponent1 = builderContext.<RunSyncPanel_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new RunSyncPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new RunSyncPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("rsp");
      final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      // WRAPPERS
      new AbstractWrapper(childTemplateComponent1) {

        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return !(controller.isErrorStatus());
        }
      };
      TemplateComponent.buildTemplateComponent((TemplateComponent)childTemplateComponent1, builderContext);
      // The "rp" panel gets the entity and controller; its "setCredentialsLink" widget is the one
      // whose click opens the credentials dialog.
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("settings", settings);
      childTemplateParameters2.put("controller", controller);
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      RegisterPanel_HtmlTemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        final String childTemplateName2 = "rp";
        childTemplateComponent2 = builderContext.<RegisterPanel_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName2);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new RegisterPanel_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName2, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new RegisterPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("rp");
      final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent((TemplateComponent)childTemplateComponent2, builderContext);
      // The "ep" panel also receives the entity and controller.
      Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      childTemplateParameters3.put("settings", settings);
      childTemplateParameters3.put("controller", controller);
      final TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      ExportPanel_HtmlTemplateComponent childTemplateComponent3;
      if (currentTemplateComponent6 != null) {
        final String childTemplateName3 = "ep";
        childTemplateComponent3 = builderContext.<ExportPanel_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new ExportPanel_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName3, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new ExportPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("ep");
      final TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent((TemplateComponent)childTemplateComponent3, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    // The credentials dialog is built outside the "enabled" block, so it is registered in every
    // full render; the click handler looks it up by the name "credentialsDialog".
    Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
    final TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
    CredentialsDialog_HtmlTemplateComponent childTemplateComponent4;
    if (currentTemplateComponent8 != null) {
      final String childTemplateName4 = "credentialsDialog";
      childTemplateComponent4 = builderContext.<CredentialsDialog_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName4);
      if (childTemplateComponent4 == null) {
        childTemplateComponent4 = new CredentialsDialog_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName4, childTemplateParameters4);
      } else {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      }
    } else {
      childTemplateComponent4 = new CredentialsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
    }
    childTemplateComponent4.setRefName("credentialsDialog");
    final TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent9 != null) {
      currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    // WRAPPERS
    new AbstractWrapper(childTemplateComponent4) {

      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent((TemplateComponent)childTemplateComponent4, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing markup. It follows renderTemplate's children,
   * order and "enabled" condition, and both must change together so event handlers find the same
   * children. Without a current template component, it uses the constructors that take only
   * parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("settings", settings);
    childTemplateParameters.put("controller", controller);
    RingConnectionStatus_HtmlTemplateComponent childTemplateComponent;
    if (builderContext.getCurrentTemplateComponent() != null) {
      final TemplateComponent temp = builderContext.getCurrentTemplateComponent();
      final String childTemplateName = "status";
      childTemplateComponent = builderContext.<RingConnectionStatus_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        // A child left from the previous tree only gets its parameters replaced, which keeps its
        // own state.
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new RingConnectionStatus_HtmlTemplateComponent(temp, childTemplateName, childTemplateParameters);
      }
        // Registration happens for both reused and new children, so the parent's child map is
        // refilled on every build.
        temp.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current template component, the child is created standalone from its parameters.
      childTemplateComponent = new RingConnectionStatus_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree((TemplateComponent)childTemplateComponent, builderContext);
    // Mirrors the render condition: "rsp", "rp" and "ep" exist in the tree only while "enabled" is
    // true.
    if ((Boolean)PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class,  null)) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      RunSyncPanel_HtmlTemplateComponent childTemplateComponent1;
      if (builderContext.getCurrentTemplateComponent() != null) {
        final TemplateComponent temp1 = builderContext.getCurrentTemplateComponent();
        final String childTemplateName1 = "rsp";
        childTemplateComponent1 = builderContext.<RunSyncPanel_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new RunSyncPanel_HtmlTemplateComponent(temp1, childTemplateName1, childTemplateParameters1);
        }
          temp1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new RunSyncPanel_HtmlTemplateComponent(childTemplateParameters1);
      }
      // Builds the "rsp" subtree before "rp" and "ep", in the same order as renderTemplate.
      TemplateComponent.buildComponentTree((TemplateComponent)childTemplateComponent1, builderContext);
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("settings", settings);
      childTemplateParameters2.put("controller", controller);
      RegisterPanel_HtmlTemplateComponent childTemplateComponent2;
      if (builderContext.getCurrentTemplateComponent() != null) {
        final TemplateComponent temp2 = builderContext.getCurrentTemplateComponent();
        final String childTemplateName2 = "rp";
        childTemplateComponent2 = builderContext.<RegisterPanel_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName2);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new RegisterPanel_HtmlTemplateComponent(temp2, childTemplateName2, childTemplateParameters2);
        }
          temp2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new RegisterPanel_HtmlTemplateComponent(childTemplateParameters2);
      }
      // "rp" must be built here for the click handler's getChild lookup to find its
      // "setCredentialsLink" widget.
      TemplateComponent.buildComponentTree((TemplateComponent)childTemplateComponent2, builderContext);
      Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      childTemplateParameters3.put("settings", settings);
      childTemplateParameters3.put("controller", controller);
      ExportPanel_HtmlTemplateComponent childTemplateComponent3;
      if (builderContext.getCurrentTemplateComponent() != null) {
        final TemplateComponent temp3 = builderContext.getCurrentTemplateComponent();
        final String childTemplateName3 = "ep";
        childTemplateComponent3 = builderContext.<ExportPanel_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new ExportPanel_HtmlTemplateComponent(temp3, childTemplateName3, childTemplateParameters3);
        }
          temp3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new ExportPanel_HtmlTemplateComponent(childTemplateParameters3);
      }
      TemplateComponent.buildComponentTree((TemplateComponent)childTemplateComponent3, builderContext);
    }
    // The credentials dialog is built regardless of "enabled", matching renderTemplate.
    Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
    CredentialsDialog_HtmlTemplateComponent childTemplateComponent4;
    if (builderContext.getCurrentTemplateComponent() != null) {
      final TemplateComponent temp4 = builderContext.getCurrentTemplateComponent();
      final String childTemplateName4 = "credentialsDialog";
      childTemplateComponent4 = builderContext.<CredentialsDialog_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName4);
      if (childTemplateComponent4 != null) {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      } else {
        childTemplateComponent4 = new CredentialsDialog_HtmlTemplateComponent(temp4, childTemplateName4, childTemplateParameters4);
      }
        temp4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new CredentialsDialog_HtmlTemplateComponent(childTemplateParameters4);
    }
    TemplateComponent.buildComponentTree((TemplateComponent)childTemplateComponent4, builderContext);
  }

  /**
   * Stores the new URL and flushes the current transient session; constraint checks happen during
   * the flush. On success the client closes the editor and shows the text; on
   * ConstraintsValidationException the change is reverted and the input is highlighted. Any other
   * RuntimeException also reverts before it is rethrown.
   */
  private void setRingURL(final String value) {
    try {
      PrimitiveAssociationSemantics.set(settings, "url", value, String.class);
      // The success script and the controller call come after the flush, so they run only once the
      // value has passed validation.
      DnqUtils.getCurrentTransientSession().flush();
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ringURLInlineEditor"))));
          // Calls submit on the client editor widget, which ends the edit.
          builderContext.append("\", []).submit();");
          builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ringURL"))));
          builderContext.append("\", [])).text(\"");
          // The anchor text is set to the value exactly as received, untrimmed, escaped as a
          // JavaScript string literal.
          builderContext.append(JsStringUtil.stringLiteral(value));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      // The controller learns about the new URL only after a successful flush.
      controller.onConnectionSettingsChange();
    } catch (final ConstraintsValidationException e) {
      // Reverting drops the unflushed URL so the entity keeps its previous value before the error
      // is reported.
      DnqUtils.getCurrentTransientSession().revert();
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "ringURLTextInput"))));
          builderContext.append("\", []).highlight(\"");
          // Joins the display message of every violation cause with ", ". Two causes whose
          // messages are "A" and "B" give the highlight text "A, B".
          builderContext.append(JsStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(e.getCauses()).select(new ISelector<DataIntegrityViolationException, String>() {

            public String select(DataIntegrityViolationException it) {
              return it.getDisplayMessage();
            }
          }), ", ")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (RuntimeException e) {
      // The session is reverted before rethrowing so no partial change remains pending.
      DnqUtils.getCurrentTransientSession().revert();
      throw e;
    }
  }

  /**
   * Returns JavaScript that declares an array "a" with one entry per value in
   * RingSettingsImpl.TIMEOUTS and passes it to update on the connect-timeout combobox. Each entry
   * has text such as "30 seconds" for 30, an id from the "typeConvertManager" bean, and empty set
   * to false.
   */
  public String getconnectTimeoutData(String prefix, Integer skip) {
    final Iterable<Integer> records = RingSettingsImpl.TIMEOUTS;
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size starts as the number of records, and to is set to the same count, so the loop below can
    // emit every record.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Integer> renderer = new _FunctionTypes._return_P1_E0<String, Integer>() {

          public String invoke(Integer it) {
            return it + " seconds";
          }
        };
        int count = 0;
        // from is 0, so skip drops nothing and iteration begins at the first record.
        Iterator<Integer> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        // The loop stops when the records run out or when count reaches to. Since to equals the
        // record count, every record is written.
        while (iter.hasNext() && count < to.value) {
          count++;
          // Each Integer record is unboxed to an int here.
          int r = iter.next();
          // A comma goes before every entry except the first. Three records give
          // "{...},{...},{...}".
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Text and id are both escaped as JavaScript string literals because they sit inside
          // double quotes.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(r))));
          builderContext.append("\", empty: false}");
        }
        // If records remain after the loop, size keeps the limit. Otherwise the exact total, from
        // plus count, is recorded and exactSize is set to true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");
        // The update call targets the widget whose id is looked up by the "connectTimeout" ref
        // name in the current template component.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "connectTimeout"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Same option list built from RingSettingsImpl.TIMEOUTS, with the same "N seconds" text and
   * converter ids, but the update call targets the "readTimeout" combobox.
   */
  public String getreadTimeoutData(String prefix, Integer skip) {
    final Iterable<Integer> records = RingSettingsImpl.TIMEOUTS;
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size, and therefore the loop limit to, is the record count, and from stays 0.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Integer> renderer = new _FunctionTypes._return_P1_E0<String, Integer>() {

          public String invoke(Integer it) {
            return it + " seconds";
          }
        };
        int count = 0;
        Iterator<Integer> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        // Stops when the records run out or when count reaches to, which equals the record count.
        while (iter.hasNext() && count < to.value) {
          count++;
          int r = iter.next();
          // A comma goes before every entry except the first one.
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(r))));
          builderContext.append("\", empty: false}");
        }
        // Records the exact total and sets exactSize when every record has been written.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");
        // The update call goes to the widget whose id comes from the "readTimeout" ref name.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "readTimeout"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Returns the instance's settings entity, or null when the instance is null.
   */
  public static Entity get$Settings(RingSettings_HtmlTemplateComponent instance) {
    if (instance != null)
      return instance.settings;
    return null;
  }

  /**
   * Assigns the entity and returns it. When the instance is null, nothing is assigned and null is
   * returned.
   */
  public static Entity set$Settings(RingSettings_HtmlTemplateComponent instance, Entity value) {
    if (instance != null)
      instance.settings = value;
    else
      return null;
    return value;
  }

  /**
   * True for null or zero length only; "  " counts as non-empty, so the submit handler trims
   * before calling it.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Trims surrounding whitespace and keeps null as null; the submit handler's empty check uses it.
   */
  public static String trim(String value) {
    return value == null ? null : value.trim();
  }

  /**
   * Gives the submit handler's display text: null stays null, so defaultString can replace it with
   * "URL is required".
   */
  public static String trimDefault(String value) {
    return value == null ? null : value.trim();
  }

  /**
   * Same test as isEmpty, used by renderTemplate: true for null or "".
   */
  public static boolean isEmptyValue(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Null-preserving trim that renderTemplate passes to isEmptyValue.
   */
  public static String trimValue(String value) {
    return value == null ? null : value.trim();
  }

  /**
   * Null-preserving trim for the URL text that renderTemplate shows in the anchor.
   */
  public static String trimDisplay(String value) {
    return value == null ? null : value.trim();
  }

}
