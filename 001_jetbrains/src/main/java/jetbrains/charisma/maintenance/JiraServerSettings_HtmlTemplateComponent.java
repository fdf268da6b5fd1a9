/*
 * Renders the form for an integration settings entity as indented HTML, and binds the form's
 * inputs back to that entity's properties. The before-render handler must run first, because it
 * stores the entity and its current error text in two fields that renderTemplate and the value
 * populators read. A checkbox bound to the "enabled" property is always emitted. The URL, login
 * and password rows, the save button and the error block are emitted only while "enabled" is true.
 * Each bound input registers a populator that writes the submitted value into the entity and
 * records a field binding for that entity's id and property.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JiraServerSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Error text computed for the settings entity by the before-render handler. The error block is
   * drawn only when this is non-null and "enabled" is true.
   */
  private String errorMessage;
  /**
   * The settings entity, looked up by bean name before rendering. Every property read in
   * renderTemplate and every write in the populators goes through it, so it stays null until the
   * before-render handler has run.
   */
  private Entity jis;

  /**
   * The constructors differ only in which of the root controller and the parent component they
   * pass on. The one that is not given is passed to the superclass as null.
   */
  public JiraServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParams) {
    super(null, parentTemplateComponent, id, templateParams);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id) {
    super(null, parentTemplateComponent, id);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateActionController rootTemplateComponent, String id, Map<String, Object> templateParams) {
    super(rootTemplateComponent, null, id, templateParams);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateActionController rootTemplateComponent, TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParams) {
    super(rootTemplateComponent, parentTemplateComponent, id, templateParams);
  }

  /**
   * The two parentless constructors use the fixed id "JiraServerSettings" and pass no root
   * controller.
   */
  public JiraServerSettings_HtmlTemplateComponent(Map<String, Object> args) {
    super(null, null, "JiraServerSettings", args);
  }

  public JiraServerSettings_HtmlTemplateComponent() {
    super(null, null, "JiraServerSettings");
  }

  @Override
  protected void initEventHandlers() {
    // Both fields are reassigned each time this handler is invoked, so rendering sees the entity
    // and error text as they were fetched for that render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext __b_context__) {
        jis = ServiceLocator.<Entity>getBean("jiraIntegrationSettings");
        // The persistent class instance is resolved by the entity-type name
        // "JiraIntegrationSettings". It is then asked for the error message of this specific
        // entity, and the result may be null.
        errorMessage = DnqUtils.<JiraIntegrationSettingsImpl>getPersistentClassInstance(jis, "JiraIntegrationSettings").errorMessage(jis);
      }
    };
  }

  /**
   * Writes the markup in document order into the builder context. Each increaseIndent is matched
   * by a decreaseIndent when its element closes, so the indentation returns to its starting level
   * at the end.
   */
  protected void renderTemplate(final Map<String, Object> args, TBuilderContext __b_context__) {
    // The "id" parameter is read with the component's full labeled input name for
    // "jiraServerSettings" as the second argument. The same value becomes the refresh element id,
    // so a refresh can target the outer div.
    String id = ParameterUtil.getParameterString("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraServerSettings"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before writing any markup of its own.
    if (this.tryRenderHidden(args, __b_context__, id)) {
      return;
    }
    __b_context__.appendIndent();
    __b_context__.append("<div");
    __b_context__.append(" cn=\"");
    __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("jiraServerSettings"));
    __b_context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
    __b_context__.append(" id=\"");
    // The id attribute is produced by checkId and HTML-escaped. The label, button and inputs below
    // follow the same pattern with their own input names.
    __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraServerSettings"))));
    __b_context__.append("\"");
    __b_context__.append(">");
    __b_context__.appendNewLine();
    __b_context__.increaseIndent();
    __b_context__.appendIndent();
    __b_context__.append("<div class=\"jt-fieldset-wrapper\">");
    __b_context__.appendNewLine();
    __b_context__.increaseIndent();
    __b_context__.appendIndent();
    __b_context__.append("<h5 class=\"jt-fieldset-title\">");
    __b_context__.appendNewLine();
    __b_context__.increaseIndent();
    __b_context__.appendIndent();
    __b_context__.append("<input");
    __b_context__.append(" name=\"");
    // The field name is taken from the posted-parameter lookup for the input name and then
    // HTML-escaped.
    __b_context__.append(HtmlStringUtil.html(ParameterUtil.<TBuilderContext>getParameterStringWithPostDirect(__b_context__.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration"))));
    __b_context__.append("\"");
    __b_context__.append(" cn=\"");
    __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("enableJiraIntegration"));
    __b_context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
    __b_context__.append(" id=\"");
    __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration"))));
    __b_context__.append("\"");
    __b_context__.append(" class=\"jt-input\"");
    __b_context__.append(" type=\"checkbox\"");
    // registerInputValue receives three things: the bound value (the entity's current "enabled",
    // paired with a populator), the posted parameter for the checkbox, and false.
    // InputUtil.toBoolean turns the returned value into the decision to emit the checked
    // attribute.
    if (InputUtil.toBoolean(__b_context__.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(jis, "enabled", Boolean.class, null), new ValuePopulator() {
      // When the framework populates this value, it stores the submitted boolean in "enabled". It
      // then adds a field binding that ties the value to that property of this entity.
      public void populate(BoundValue bv, ITemplateComponentProvider __b_context__) {
        final BoundValue<Boolean> boundValue = bv;
        PrimitiveAssociationSemantics.<Boolean>set(jis, "enabled", boundValue.<Boolean>getParameterValue(boolean.class), Boolean.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(jis.getId(), "enabled"));
      }
    }), ParameterUtil.<TBuilderContext>getParameterStringWithPost(__b_context__.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration"), true), false))) {
      __b_context__.append(" checked=\"checked\"");
    }
    __b_context__.append("/>");
    __b_context__.appendNewLine();
    __b_context__.appendIndent();
    __b_context__.append("<label");
    __b_context__.append(" cn=\"");
    __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("enableJiraIntegrationLabel"));
    __b_context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
    __b_context__.append(" id=\"");
    __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegrationLabel"))));
    __b_context__.append("\"");
    __b_context__.append(" for=\"");
    // The label's for attribute is built from the "id" parameter and the checkbox's input name,
    // which links the label to the checkbox.
    __b_context__.append(ParameterUtil.getParameterString("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration")));
    __b_context__.append("\">");
    __b_context__.appendNewLine();
    __b_context__.increaseIndent();
    __b_context__.appendIndent();
    // localizedMsgForTemplateContent writes the localized text directly into the context instead
    // of returning a string.
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("JiraServerSettings.Enable_JIRA_Integration", __b_context__);
    __b_context__.appendNewLine();
    __b_context__.decreaseIndent();
    __b_context__.appendIndent();
    __b_context__.append("</label>");
    __b_context__.appendNewLine();
    __b_context__.decreaseIndent();
    __b_context__.appendIndent();
    __b_context__.append("</h5>");
    __b_context__.appendNewLine();
    __b_context__.appendIndent();
    __b_context__.append("<fieldset class=\"jt-fieldset\"");
    __b_context__.append(">");
    __b_context__.appendNewLine();
    __b_context__.increaseIndent();
    // The property is read again from the entity rather than taken from the checkbox value
    // registered above. The three fields and the fieldset content depend on this stored value.
    if (PrimitiveAssociationSemantics.<Boolean>get(jis, "enabled", Boolean.class, null)) {
      __b_context__.appendIndent();
      __b_context__.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
      __b_context__.append(">");
      __b_context__.appendNewLine();
      __b_context__.increaseIndent();
      __b_context__.appendIndent();
      __b_context__.append("<label");
      __b_context__.append(" cn=\"");
      __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("jiraUrlLabel"));
      __b_context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
      __b_context__.append(" id=\"");
      __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrlLabel"))));
      __b_context__.append("\"");
      __b_context__.append(" for=\"");
      __b_context__.append(ParameterUtil.getParameterString("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl")));
      __b_context__.append("\">");
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("JiraServerSettings.JIRA_URL", __b_context__);
      __b_context__.append("</label>");
      __b_context__.appendNewLine();
      __b_context__.appendIndent();
      __b_context__.append("<input");
      __b_context__.append(" name=\"");
      __b_context__.append(HtmlStringUtil.html(ParameterUtil.<TBuilderContext>getParameterStringWithPostDirect(__b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl"))));
      __b_context__.append("\"");
      __b_context__.append(" cn=\"");
      __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("jiraUrl"));
      __b_context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
      __b_context__.append(" id=\"");
      __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl"))));
      __b_context__.append("\"");
      __b_context__.append(" class=\"jt-input\"");
      __b_context__.append(" type=\"text\" value=\"");
      // The text field shows whatever registerInputValue returns for the entity's current
      // "jiraUrl" and the posted parameter, HTML-escaped. Its populator writes the submitted
      // string back to "jiraUrl".
      __b_context__.append(HtmlStringUtil.html(__b_context__.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.<String>get(jis, "jiraUrl", String.class, null), new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider __b_context__) {
          final BoundValue<String> boundValue = bv;
          PrimitiveAssociationSemantics.<String>set(jis, "jiraUrl", boundValue.<String>getParameterValue(String.class), String.class);
          boundValue.addFieldBinding(EntityFieldHandler.create(jis.getId(), "jiraUrl"));
        }
      }), ParameterUtil.<TBuilderContext>getParameterStringWithPost(__b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl"), true), false)));
      __b_context__.append("\"/>");
      __b_context__.appendNewLine();
      __b_context__.appendIndent();
      __b_context__.append("<div class=\"jt-fieldset-descr\">");
      // The URL hint is a localized message written straight into the context.
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("JiraServerSettings.Base_URL_of_your_JIRA_installation_For_example_http_//xxx_com/jira", __b_context__);
      __b_context__.append("</div>");
      __b_context__.appendNewLine();
      __b_context__.decreaseIndent();
      __b_context__.appendIndent();
      __b_context__.append("</div>");
      __b_context__.appendNewLine();
      __b_context__.appendIndent();
      __b_context__.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
      __b_context__.append(">");
      __b_context__.appendNewLine();
      __b_context__.increaseIndent();
      __b_context__.appendIndent();
      __b_context__.append("<label");
      __b_context__.append(" cn=\"");
      __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("jiraLoginLabel"));
      __b_context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
      __b_context__.append(" id=\"");
      __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraLoginLabel"))));
      __b_context__.append("\"");
      __b_context__.append(" for=\"");
      __b_context__.append(ParameterUtil.getParameterString("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin")));
      __b_context__.append("\">");
      // localizedMsg returns a plain string, so unlike the template-content variant it is
      // HTML-escaped here before being appended.
      __b_context__.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Connection.Login")));
      __b_context__.append("</label>");
      __b_context__.appendNewLine();
      __b_context__.appendIndent();
      __b_context__.append("<input");
      __b_context__.append(" name=\"");
      __b_context__.append(HtmlStringUtil.html(ParameterUtil.<TBuilderContext>getParameterStringWithPostDirect(__b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"))));
      __b_context__.append("\"");
      __b_context__.append(" cn=\"");
      __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("jiraLogin"));
      __b_context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
      __b_context__.append(" id=\"");
      __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"))));
      __b_context__.append("\"");
      __b_context__.append(" class=\"jt-input\"");
      __b_context__.append(" type=\"text\" value=\"");
      // Bound the same way as the URL field, but backed by the "jiraLogin" property, with its own
      // populator and field binding.
      __b_context__.append(HtmlStringUtil.html(__b_context__.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.<String>get(jis, "jiraLogin", String.class, null), new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider __b_context__) {
          final BoundValue<String> boundValue = bv;
          PrimitiveAssociationSemantics.<String>set(jis, "jiraLogin", boundValue.<String>getParameterValue(String.class), String.class);
          boundValue.addFieldBinding(EntityFieldHandler.create(jis.getId(), "jiraLogin"));
        }
      }), ParameterUtil.<TBuilderContext>getParameterStringWithPost(__b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"), true), false)));
      __b_context__.append("\"/>");
      __b_context__.appendNewLine();
      __b_context__.appendIndent();
      __b_context__.append("<div class=\"jt-fieldset-descr\">");
      // The message key carries a {0} placeholder. The callback fills it by writing a bold span
      // that holds a second localized message into the same context.
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("JiraServerSettings.JIRA_user_login_This_user_{0}", __b_context__, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext __b_context__) {
          __b_context__.append("<span class=\"bold\">");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("JiraServerSettings.must_have_administrative_permissions_in_JIRA", __b_context__);
          __b_context__.append("</span>");
        }
      });
      __b_context__.append("</div>");
      __b_context__.appendNewLine();
      __b_context__.decreaseIndent();
      __b_context__.appendIndent();
      __b_context__.append("</div>");
      __b_context__.appendNewLine();
      __b_context__.appendIndent();
      __b_context__.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
      __b_context__.append(">");
      __b_context__.appendNewLine();
      __b_context__.increaseIndent();
      __b_context__.appendIndent();
      __b_context__.append("<label");
      __b_context__.append(" cn=\"");
      __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("jiraPasswordLabel"));
      __b_context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
      __b_context__.append(" id=\"");
      __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraPasswordLabel"))));
      __b_context__.append("\"");
      __b_context__.append(" for=\"");
      __b_context__.append(ParameterUtil.getParameterString("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword")));
      __b_context__.append("\">");
      __b_context__.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Connection.Password")));
      __b_context__.append("</label>");
      __b_context__.appendNewLine();
      __b_context__.appendIndent();
      __b_context__.append("<input");
      __b_context__.append(" name=\"");
      __b_context__.append(HtmlStringUtil.html(ParameterUtil.<TBuilderContext>getParameterStringWithPostDirect(__b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword"))));
      __b_context__.append("\"");
      __b_context__.append(" cn=\"");
      __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("jiraPassword"));
      __b_context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
      __b_context__.append(" id=\"");
      __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword"))));
      __b_context__.append("\"");
      __b_context__.append(" class=\"jt-input\"");
      __b_context__.append(" type=\"password\" value=\"");
      // The password input is registered with a plain InputValue holding null and has no
      // populator, so this component never copies the password into the entity. The registered
      // value passes through wrapPasswordValue and is HTML-escaped before it becomes the value
      // attribute.
      __b_context__.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(__b_context__.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String) null), ParameterUtil.<TBuilderContext>getParameterStringWithPost(__b_context__.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword"), true), false))));
      __b_context__.append("\"/>");
      __b_context__.appendNewLine();
      __b_context__.appendIndent();
      __b_context__.append("<div class=\"jt-fieldset-descr\">");
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("JiraServerSettings.JIRA_user_password", __b_context__);
      __b_context__.append("</div>");
      __b_context__.appendNewLine();
      __b_context__.decreaseIndent();
      __b_context__.appendIndent();
      __b_context__.append("</div>");
      __b_context__.appendNewLine();
    }
    // This closes the fieldset that is opened whether or not the settings are enabled, so the
    // fieldset is always emitted, even when it is empty.
    __b_context__.decreaseIndent();
    __b_context__.appendIndent();
    __b_context__.append("</fieldset>");
    __b_context__.appendNewLine();
    __b_context__.decreaseIndent();
    __b_context__.appendIndent();
    __b_context__.append("</div>");
    __b_context__.appendNewLine();
    __b_context__.appendIndent();
    // Appending an empty string after the indent yields a line that holds only indentation,
    // between the wrapper and the button.
    __b_context__.append("");
    __b_context__.appendNewLine();
    // The save button is rendered only while "enabled" is stored as true. With integration
    // disabled, the only control shown is the checkbox.
    if (PrimitiveAssociationSemantics.<Boolean>get(jis, "enabled", Boolean.class, null)) {
      __b_context__.appendIndent();
      __b_context__.append("<button");
      __b_context__.append(" cn=\"");
      __b_context__.append(__b_context__.getCurrentTemplateComponent().getRefPath("saveJiraSettings"));
      __b_context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__b_context__);
      __b_context__.append(" id=\"");
      __b_context__.append(HtmlStringUtil.html(__b_context__.checkId("id", __b_context__.getCurrentTemplateComponent().getFullLabeledInputName("saveJiraSettings"))));
      __b_context__.append("\"");
      __b_context__.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      __b_context__.append(">");
      __b_context__.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("General.Save")));
      __b_context__.append("</button>");
      __b_context__.appendNewLine();
    }
    // Both conditions must hold for the error block: the stored "enabled" must be true, and the
    // handler must have produced a non-null message. The message is HTML-escaped before output.
    if (PrimitiveAssociationSemantics.<Boolean>get(jis, "enabled", Boolean.class, null) && errorMessage != null) {
      __b_context__.appendIndent();
      __b_context__.append("<div");
      __b_context__.append(" class=\"error-message\"");
      __b_context__.append(">");
      __b_context__.appendNewLine();
      __b_context__.increaseIndent();
      __b_context__.appendIndent();
      __b_context__.append(HtmlStringUtil.html(errorMessage));
      __b_context__.appendNewLine();
      __b_context__.decreaseIndent();
      __b_context__.appendIndent();
      __b_context__.append("</div>");
      __b_context__.appendNewLine();
    }
    // This final decrease and closing div end the outer element opened at the start of the method,
    // bringing the indentation back to its initial level.
    __b_context__.decreaseIndent();
    __b_context__.appendIndent();
    __b_context__.append("</div>");
    __b_context__.appendNewLine();
  }
}
