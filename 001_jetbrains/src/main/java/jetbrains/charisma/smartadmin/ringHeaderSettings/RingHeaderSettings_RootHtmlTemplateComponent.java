/*
 * Renders an admin page with three text inputs for the Ring header's JS URL, CSS URL and library
 * CSS URL, plus Save and Reset buttons, and handles clicks on those buttons. Every read and write
 * goes through the RingHeaderConfig bean, fetched from ServiceLocator at each use rather than held
 * in a field. renderTemplate fills each input from the config's current getter. The Save handler
 * pushes the three submitted values into config.set. The Reset handler calls config.reset, then
 * emits a script that writes the config's values back into the inputs. doHasAccess limits the page
 * to users holding ADMIN_APP, and fillLayoutParameters supplies the page title.
 */
package jetbrains.charisma.smartadmin.ringHeaderSettings;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.RingHeaderConfig;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root template component for the RingHeaderSettings page. The constructors differ only in whether
 * an action controller, a parent component or parameters are supplied, and they pass null to the
 * base for whichever is absent.
 */
public class RingHeaderSettings_RootHtmlTemplateComponent extends TemplateComponent  {
  public RingHeaderSettings_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }

  public RingHeaderSettings_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  public RingHeaderSettings_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);

  }

  public RingHeaderSettings_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  /**
   * With neither a controller nor a parent, the template name is fixed to RingHeaderSettings. The
   * factory's no-argument create uses the no-map variant below.
   */
  public RingHeaderSettings_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "RingHeaderSettings", templateParameters);

  }

  public RingHeaderSettings_RootHtmlTemplateComponent() {
    super(null, null, "RingHeaderSettings");

  }

  /**
   * Registers click handlers for the widgets named save and reset. These are the same names
   * renderTemplate gives the two buttons through getRefPath and getFullLabeledInputName, so keep
   * both sides in step when renaming.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Reads each input's submitted value as a String through getLabeledInputValue on a widget
      // id. Each widget is looked up by the name ParameterUtil.getParameterString returns for
      // jsUrlInput, cssUrlInput and cssLibUrlInput. The three values go to RingHeaderConfig.set in
      // that order: JS URL, CSS URL, library CSS URL.
      public void invoke() {
        ((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).set(((String) ControllerOperations.getLabeledInputValue((getWidget(ParameterUtil.getParameterString("jsUrlInput")).getWidgetId()), String.class)), ((String) ControllerOperations.getLabeledInputValue((getWidget(ParameterUtil.getParameterString("cssUrlInput")).getWidgetId()), String.class)), ((String) ControllerOperations.getLabeledInputValue((getWidget(ParameterUtil.getParameterString("cssLibUrlInput")).getWidgetId()), String.class)));
        // The reply is a script evaluated in the browser. It only shows a confirmation popup and
        // does not touch the input fields, which keep what the user typed.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"Settings updated\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, RingHeaderSettings_RootHtmlTemplateComponent.this)));

      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("reset").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).reset();
        // The script is built after reset() has run, so each getter below returns what the config
        // holds after resetting. The script then puts those values into the page's inputs without
        // re-rendering the template.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Each of the three statements locates an input by its widget id through cr.findGlobal
            // and calls .val with the config value. Both the id and the value pass through
            // JsStringUtil.stringLiteral before being placed between the double quotes of the
            // script.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget((builderContext.getCurrentTemplateComponent()), "jsUrlInput"))));
            builderContext.append("\", [])).val(\"");
            builderContext.append(JsStringUtil.stringLiteral(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getJsUrl()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget((builderContext.getCurrentTemplateComponent()), "cssUrlInput"))));
            builderContext.append("\", [])).val(\"");
            builderContext.append(JsStringUtil.stringLiteral(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getCssUrl()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget((builderContext.getCurrentTemplateComponent()), "cssLibUrlInput"))));
            builderContext.append("\", [])).val(\"");
            builderContext.append(JsStringUtil.stringLiteral(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getLibCssUrl()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The popup is shown last, after all three fields have been rewritten. Its text is
            // fixed and does not depend on what reset changed.
            builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"Settings reverted to defaults\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, RingHeaderSettings_RootHtmlTemplateComponent.this)));

      }
    }));

  }

  /**
   * Puts the page title into the given parameter map. With an application name of X, the title
   * becomes "Ring Header Settings | X".
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Ring Header Settings | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());

  }

  /**
   * Grants access only when the current resident, loaded as a persistent User, holds
   * Permission.ADMIN_APP. The resident is passed both as the user being checked and as the second
   * argument of hasPermission. When the page's access check fails, the controller saves the
   * requested URL and returns no component.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());

  }

  /**
   * Emits three label-and-input blocks of the same shape, one per config value, followed by the
   * Save and Reset buttons. Each input's id comes from checkId on its full labeled input name. The
   * matching label's for attribute is built from that same name, which ties the label to its
   * input. increaseIndent and decreaseIndent are paired inside each div, so indentation is back at
   * the starting level after every block.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    // cn carries the component ref path of the widget. The label and the input get separate refs,
    // for example jsUrlInputLabel and jsUrlInput.
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("jsUrlInputLabel") + "\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jsUrlInputLabel"))));
    builderContext.append("\"");
    builderContext.append((" for=\"" + ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jsUrlInput")) + "\""));
    builderContext.append(">Ring Js URL</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute comes from getParameterStringWithPostDirect on the full labeled input
    // name. It is passed through HtmlStringUtil.html, like the id below.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jsUrlInput"))));
    builderContext.append("\"");
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("jsUrlInput") + "\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jsUrlInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input licenseAgreement\"");
    builderContext.append(" type=\"text\" value=\"");
    // The shown value is whatever registerInputValue returns. It is given an InputValue holding
    // the config's current JS URL, the posted parameter for this input (looked up with true), and
    // false as its last argument. The result passes through HtmlStringUtil.html before being
    // placed inside the quoted value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getJsUrl()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jsUrlInput"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Same structure as the JS URL block, bound to cssUrlInput and filled from getCssUrl.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("cssUrlInputLabel") + "\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssUrlInputLabel"))));
    builderContext.append("\"");
    builderContext.append((" for=\"" + ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssUrlInput")) + "\""));
    builderContext.append(">Ring Css URL</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssUrlInput"))));
    builderContext.append("\"");
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("cssUrlInput") + "\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssUrlInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input licenseAgreement\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getCssUrl()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssUrlInput"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Same structure again, for the widget key cssLibUrlInput. Note that it is filled from the
    // config getter named getLibCssUrl.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("cssLibUrlInputLabel") + "\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssLibUrlInputLabel"))));
    builderContext.append("\"");
    builderContext.append((" for=\"" + ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssLibUrlInput")) + "\""));
    builderContext.append(">Ring Library Css URL</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssLibUrlInput"))));
    builderContext.append("\"");
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("cssLibUrlInput") + "\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssLibUrlInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input licenseAgreement\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getLibCssUrl()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cssLibUrlInput"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The save and reset names given to these buttons are the ones initEventHandlers binds its
    // click handlers to. Only those handlers give the buttons any effect.
    builderContext.append("<button");
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("save") + "\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append((" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("reset") + "\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reset"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Reset</button>");
    builderContext.appendNewLine();

  }
  /**
   * A component created with an action controller, as the controller's createTemplateComponent
   * creates it, starts from a fresh empty StringHashMap. A component built without one, such as
   * through the factory, falls back to the base class's parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();

  }
}
