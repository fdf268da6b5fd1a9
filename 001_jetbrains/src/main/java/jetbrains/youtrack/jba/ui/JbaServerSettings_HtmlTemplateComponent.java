/*
 * Renders an administration panel for the Jba integration settings and handles clicks on its three
 * clickable widgets. The panel reads and writes one entity, passed as the "settings" template
 * parameter. renderTemplate binds each input to one of that entity's properties through a
 * BoundValue whose populator copies the posted value back. It shows the URL fields, the
 * registration checkbox and the Save button only while the entity's "enabled" property is true.
 * The click handlers registered in initEventHandlers read the same properties, then flush or
 * revert the current transient session and queue a refresh, which renders the panel again; a child
 * dialog named "tlsDlg" is created or reused both in renderTemplate and in doBuildComponentTree,
 * and the test link's handler finds it by that name.
 */
package jetbrains.youtrack.jba.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each constructor passes its arguments on to TemplateComponent. Constructors without a template
 * name use "JbaServerSettings", and a parent component or action controller that is not given is
 * passed as null.
 */
public class JbaServerSettings_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Used for a nested instance: there is no action controller, and the parent, name and parameters
   * all come from the caller.
   */
  public JbaServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JbaServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used for a top-level instance driven by an action controller, with no parent component.
   */
  public JbaServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JbaServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a detached instance with the default template name and neither controller nor parent.
   * The rendering code and the click handlers all read the "settings" entry of the map passed
   * here.
   */
  public JbaServerSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JbaServerSettings", templateParameters);
  }

  public JbaServerSettings_HtmlTemplateComponent() {
    super(null, null, "JbaServerSettings");
  }

  /**
   * Registers one handler per clickable widget, each keyed by the "click" event name of the widget
   * with that label. The labels "saveJbaSettings", "enableJbaIntegration" and "testJbaSettings"
   * must match the labels written by renderTemplate, so renaming one there means renaming it here
   * too.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(
      getWidget("saveJbaSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // correct starts true and is combined with the result of each URL check. If integration is
        // disabled, no check runs and the save goes straight to the flush below.
        boolean correct = true;
        // URL checks apply only while integration is enabled. The property is read as a Boolean
        // and unboxed in the condition, so "enabled" has to be non-null when Save is clicked.
        if ((Boolean)PrimitiveAssociationSemantics.get((Entity)JbaServerSettings_HtmlTemplateComponent.this.getTemplateParameters().get("settings"), "enabled", Boolean.class, null)) {
          // requireUrl sits on the left of && so it always runs, even when an earlier check
          // already failed, and every invalid field is highlighted in the same response. Example:
          // authorization URL empty and registration URL "abc" with registration on: both calls
          // return false, both fields are highlighted, and correct ends false.
          correct = JbaServerSettings_HtmlTemplateComponent.this.requireUrl(getWidget(ParameterUtil.getParameterString("jbaUrl"))) && correct;
          // The registration URL is required only when new registration is also switched on. Like
          // "enabled", this Boolean is unboxed and must not be null.
          if ((Boolean)PrimitiveAssociationSemantics.get((Entity)JbaServerSettings_HtmlTemplateComponent.this.getTemplateParameters().get("settings"), "newRegistrationEnabled", Boolean.class, null)) {
            correct = JbaServerSettings_HtmlTemplateComponent.this.requireUrl(getWidget(ParameterUtil.getParameterString("registrationUrl"))) && correct;
          }
        }

        // Success path: flush commits the current transient session's pending changes. Then a
        // localized info message and a refresh of this component are queued as command responses,
        // in that order.
        if (correct) {
          DnqUtils.getCurrentTransientSession().flush();
          // The message text is looked up by key through the "localizer" bean at the time of the
          // click, not at render time.
          Widget.addCommandResponseSafe(JbaServerSettings_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(JbaServerSettings_HtmlTemplateComponent.this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("JbaServerSettings_TemplateController.JetBrains_Accounts_settings_saved")));
          // The refresh renders this component again, so the panel reflects the values as they
          // stand after the flush.
          Widget.addCommandResponseSafe(JbaServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(JbaServerSettings_HtmlTemplateComponent.this));
        } else {
          // Any failed check reverts the session and drops the pending edits. No refresh is
          // queued, so the client gets only the highlights that requireUrl added.
          DnqUtils.getCurrentTransientSession().revert();
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(
      getWidget("enableJbaIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Toggling the checkbox saves at once, without any URL validation. The refresh then shows or
      // hides the URL fields and the Save button according to the new "enabled" value.
      public void invoke() {
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(JbaServerSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(JbaServerSettings_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(
      getWidget("testJbaSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Fetches the dialog under "tlsDlg", the name it is created and registered under in
        // renderTemplate, and casts it to the dialog type before opening it with showDlg.
        TestJbaSettingsDialog_HtmlTemplateComponent tlsDlg = ((TestJbaSettingsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(JbaServerSettings_HtmlTemplateComponent.this).get("tlsDlg"));
        {
          tlsDlg.showDlg();
        }
      }
    }));
  }

  /**
   * Writes the whole panel into builderContext in document order. HTML nesting is tracked by hand
   * with increaseIndent and decreaseIndent, so every opened element must be closed with a matching
   * decrease. Otherwise later output is misindented.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from ParameterUtil.getParameterString for "id", with the full labeled
    // name of "lss" as the default. It is registered as the refresh target, which
    // HtmlTemplate.refresh uses to replace this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"));
    setRefreshElementId(id);

    // When tryRenderHidden reports that it handled this render, none of the panel markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lss"));
    builderContext.append("\"");
    // Each element with a widget label gets the same attribute set: cn with the ref path, the
    // template parameter attributes, and an HTML-escaped id produced by checkId. Ref paths are
    // written without escaping.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lss"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // From here seven levels are opened before the fieldset body: outer panel, wrapper, center
    // block, inner panel, north block, fieldset wrapper and heading. The heading level is closed
    // again after the checkbox, and one more is opened for the fieldset.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.JetBrains_Accounts_Integration", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The heading holds both the localized caption and the enable checkbox, so the checkbox stays
    // visible while the rest of the form is hidden.
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.Enable_JetBrains_Accounts_Integration", builderContext);
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the HTML-escaped value that getParameterStringWithPostDirect gives for
    // this input's full labeled name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJbaIntegration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJbaIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJbaIntegration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");

    // The checked state depends on registerInputValue, which gets the entity's current "enabled"
    // value wrapped in a BoundValue plus the posted string for this input. InputUtil.toBoolean
    // turns its result into the decision to write checked. When the populator runs, it stores the
    // posted boolean back into "enabled".
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", (Comparable)__bv.getParameterValue(boolean.class), Boolean.class);
        __bv.addFieldBinding(null);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJbaIntegration"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }

    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Everything up to the matching brace is rendered only while integration is enabled. When it
    // is off, the fieldset contains only the dialog.
    if ((Boolean)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      // Styled as required because the save handler rejects an empty authorization URL while
      // integration is enabled.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jbaUrlLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrlLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for target is built from the "id" parameter with the jbaUrl full labeled name
      // as default, the same name the input below uses as its id default.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrl")));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.Authorization_URL", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrl"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jbaUrl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrl"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 380px\"");
      builderContext.append(" type=\"text\" value=\"");
      // The jbaUrl input is bound to the entity's "url" property. Its current value is shown
      // HTML-escaped, and the populator writes the posted string back to "url".
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "url", String.class, null), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = (BoundValue<String>)_bv;
          PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "url", (Comparable)__bv.getParameterValue(String.class), String.class);
          __bv.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaUrl"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.JetBrains_Accounts_auth_url_For_example_{example}_{Test_auth}", builderContext, HtmlStringUtil.html("http://accounts.example:9038/AuthService.action"), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJbaSettings"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJbaSettings"))));
          builderContext.append("\"");
          // The href does nothing on its own. Opening the dialog is left to the "testJbaSettings"
          // click handler registered in initEventHandlers.
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.Test_auth", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      });
      builderContext.appendIndent();
      builderContext.append("");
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
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistration"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newUsersRegistration"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistration"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");

      // The newUsersRegistration checkbox is bound to the "newRegistrationEnabled" property. The
      // save handler uses the same flag to decide whether the registration URL is required.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "newRegistrationEnabled", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
          PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "newRegistrationEnabled", (Comparable)__bv.getParameterValue(boolean.class), Boolean.class);
          __bv.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistration"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }

      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newUsersRegistrationLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistrationLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for target uses the newUsersRegistration full labeled name as its default, so the
      // label toggles the checkbox rendered just before it.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newUsersRegistration")));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.Registration_Enabled", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.Allow_to_register_new_users_logged_in_via_JetBrains_Account", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This pair has no required style, because the registration URL is required only when new
      // registration is switched on.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registrationUrlLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrlLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrl")));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.Registration_URL", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrl"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registrationUrl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrl"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 380px\"");
      builderContext.append(" type=\"text\" value=\"");
      // The registrationUrl input is bound to "newRegistrationUrl". The label and the save handler
      // use the widget name, while the entity uses this property name.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "newRegistrationUrl", String.class, null), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = (BoundValue<String>)_bv;
          PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "newRegistrationUrl", (Comparable)__bv.getParameterValue(String.class), String.class);
          __bv.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registrationUrl"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.JetBrains_Accounts_new_user_registration_url_For_example_{0}", builderContext, HtmlStringUtil.html("http://accounts.example:9038/RegService.action"));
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

    // The dialog child gets an empty parameter map. On a later render, the previous child under
    // "tlsDlg" is reused with the new map rather than rebuilt, so the test handler reaches an
    // instance that survives refreshes. Without a current component, a detached dialog with no
    // controller, parent or name is made.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "tlsDlg";
      childTemplateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TestJbaSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new TestJbaSettingsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set on both branches. The child is then added to the current component under
    // its template name, which is "tlsDlg" when it is created in this method.
    childTemplateComponent.setRefName("tlsDlg");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog is rendered inside the fieldset whether or not integration is enabled, while the
    // only link that opens it appears only when integration is enabled.
    buildTemplateComponent(childTemplateComponent, builderContext);

    // Closes six levels in order: fieldset, fieldset wrapper, north block, inner panel, center
    // block and wrapper. This leaves the indent at the outer panel's children for the south block.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" style=\"text-align: left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Save appears only while integration is enabled. The save handler reads "enabled" again
    // itself, so its validation follows the same flag.
    if ((Boolean)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveJbaSettings"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveJbaSettings"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JbaServerSettings.Save", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }

    // These three closes undo the two levels opened for the south block and the one opened for the
    // outer panel, returning the indent to where renderTemplate started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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

  /**
   * Builds the child component tree without writing any HTML. It uses the same reuse-or-create
   * rule for "tlsDlg" as renderTemplate, with an empty parameter map.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "tlsDlg";
      childTemplateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
      // The branches are ordered the other way round from renderTemplate but have the same effect.
      // Here no ref name is set, and the child is added to the parent only in the branch where a
      // current component exists.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TestJbaSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the dialog is built through its parameters-only constructor
      // rather than the four-argument form used in renderTemplate.
      childTemplateComponent = new TestJbaSettingsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    // Continues the build into the dialog's own component tree.
    buildComponentTree(childTemplateComponent, builderContext);
  }

  // Highlights the input and returns false unless it holds a well-formed URL.
  private boolean requireUrl(Widget urlInput) {
    // Reads the posted value for the widget's id as a String. Any highlight below is sent back as
    // a command response attached to that widget.
    String value = (String)ControllerOperations.getLabeledInputValue(urlInput.getWidgetId(), String.class);
    // Missing and empty input both count as absent and get the localized "Required" message. A
    // value of only spaces is not empty and goes on to isUrl.
    if (value == null || value.length() == 0) {
      Widget.addCommandResponseSafe(urlInput, HtmlTextComponent.highlight(urlInput.getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("JbaServerSettings_TemplateController.Required"), true, true));
      return false;
    }
    if (!isUrl(value)) {
      Widget.addCommandResponseSafe(urlInput, HtmlTextComponent.highlight(urlInput.getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("JbaServerSettings_TemplateController.Correct_URL_is_expected"), true, true));
      return false;
    }
    return true;
  }

  private boolean isUrl(String value) {
    boolean result = true;
    try {
      //noinspection ResultOfObjectAllocationIgnored
      new URL(value);
    } catch (MalformedURLException e) {
      result = false;
    }
    return result;
  }
}
