/*
 * Renders the JIRA integration settings panel as indented HTML and ties its form inputs to the
 * settings entity returned by JiraIntegrationSettingsImpl.getInstance(). initTemplateVariables
 * stores that entity under "jis" and its error message under "errorMessage", and renderTemplate
 * reads both back through the current template component's variables instead of holding fields.
 * The enable checkbox is written on every full render, while the URL, login and password fields,
 * the Save button and the error span appear only when the entity's "enabled" value is true at
 * render time. The checkbox, URL and login inputs each register a BoundValue whose ValuePopulator,
 * when called, copies the submitted parameter into the matching entity field and records a field
 * binding for it. getTemplateComponent is the factory that either reuses an existing child
 * component under the same label or builds a new one.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "JiraServerSettings" panel; the constructors differ only in which of
 * controller, parent, labeled name and params they pass to TemplateComponent, with null standing
 * for an absent controller or parent.
 */
public class JiraServerSettings_HtmlTemplateComponent extends TemplateComponent {
  public JiraServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String labeledName, Map<String, Object> params) {
    super(null, parentTemplateComponent, labeledName, params);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String labeledName) {
    super(null, parentTemplateComponent, labeledName);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String labeledName, Map<String, Object> params) {
    super(templateActionController, null, labeledName, params);
  }

  public JiraServerSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String labeledName, Map<String, Object> params) {
    super(templateActionController, parentTemplateComponent, labeledName, params);
  }

  /**
   * Root-style constructors with no controller and no parent fall back to the fixed labeled name
   * "JiraServerSettings".
   */
  public JiraServerSettings_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "JiraServerSettings", params);
  }

  public JiraServerSettings_HtmlTemplateComponent() {
    super(null, null, "JiraServerSettings");
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing to prepare here; all per-render state comes from initTemplateVariables.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Must run before the errorMessage lookup below, which reads "jis" back out of the current
    // template component's variables rather than from a local.
    getTemplateVariables().put("jis", JiraIntegrationSettingsImpl.getInstance());
    // The error message is computed once here from the persistent JiraIntegrationSettings instance
    // for the entity; it may be null, which renderTemplate checks before writing the error span.
    getTemplateVariables().put("errorMessage", ((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "JiraIntegrationSettings")).errorMessage((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis")));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter lookup keyed on the "jiraServerSettings"
    // labeled name, and is registered as the refresh target for this component.
    String htmlWebRComponentId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraServerSettings"));

    setRefreshElementId(htmlWebRComponentId);
    // When tryRenderHidden reports that it handled the component, nothing else is written for this
    // render.
    if(tryRenderHidden(rootMap, builderContext, htmlWebRComponentId)){
      return ;
    }

    // Outer panel div: every element with a cn attribute gets the ref path for its labeled name,
    // the template parameter attributes and an HTML-escaped id derived from the same labeled name.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraServerSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraServerSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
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
    builderContext.append("Enable JIRA Integration");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The checkbox's name, cn and id are all derived from the "enableJiraIntegration" labeled
    // name, so the submitted parameter can be matched back to this input.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJiraIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The current "enabled" value, wrapped in a BoundValue, is registered together with the
    // submitted parameter string, and the result is turned into a boolean by InputUtil.toBoolean;
    // only a true result adds the checked attribute.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "enabled", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        // The raw BoundValue handed to populate is cast to its Boolean type before its parameter
        // value is read.
        BoundValue<Boolean> boundValue = (BoundValue<Boolean>) bv;

        // Writes the submitted checkbox state, read as a boolean, into the entity's "enabled"
        // field.
        PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "enabled", boundValue.getParameterValue(boolean.class), Boolean.class);

        // Records that this bound value is tied to the "enabled" field of the entity with this id.
        boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis")).getId(), "enabled"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJiraIntegration")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The fieldset element itself is always written, so the markup stays balanced whether or not
    // its contents are rendered.
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Reads "enabled" from the entity at render time, so the URL, login and password fields appear
    // only once the entity already holds true; ticking the checkbox does not by itself add them to
    // this output.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      // Each of the three field pairs carries the jt-fieldset-required class.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraUrlLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrlLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the same "jiraUrl" labeled name as the input's id
      // below.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl")));
      builderContext.append("\">JIRA URL</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraUrl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Same pattern as the checkbox: the stored "jiraUrl" string is registered as a BoundValue,
      // and the registered value is HTML-escaped into the value attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "jiraUrl", String.class, null), new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> boundValue = (BoundValue<String>) bv;

          // Stores the submitted text, read as a String, in the entity's "jiraUrl" field.
          PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "jiraUrl", (String) boundValue.getParameterValue(String.class), String.class);

          // Binds this value to the "jiraUrl" field of the entity with this id.
          boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis")).getId(), "jiraUrl"));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraUrl")), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Base URL of your JIRA installation. For example, http://xxx.com/jira</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraLoginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLoginLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin")));
      builderContext.append("\">Login</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraLogin"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The login input follows the URL input's pattern, reading and writing the entity's
      // "jiraLogin" field.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "jiraLogin", String.class, null), new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> boundValue = (BoundValue<String>) bv;

          // Copies the submitted login text into the entity's "jiraLogin" field.
          PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "jiraLogin", (String) boundValue.getParameterValue(String.class), String.class);

          // Binds this value to the "jiraLogin" field of the entity with this id.
          boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis")).getId(), "jiraLogin"));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin")), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("JIRA user login. This user <b>must have administrative permissions in JIRA.</b>");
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
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraPasswordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPasswordLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword")));
      builderContext.append("\">Password</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraPassword"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // Unlike the other inputs, no BoundValue is registered here, so the value written into the
      // page is not taken from the entity and no populator in this component stores the submitted
      // password.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraPassword")), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">JIRA user password.</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The closing tags unwind the nesting in reverse: fieldset, fieldset wrapper, centre block,
    // then the bl-wrapper div, each preceded by a decreaseIndent that matches an earlier
    // increaseIndent.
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
    builderContext.appendIndent();
    // The south block sits inside the outer panel div, as a sibling of the bl-wrapper div.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The Save button appears only under the same "enabled" condition as the fields; the south div
    // is written either way.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveJiraSettings"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveJiraSettings"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Save</button>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // This closes the outer panel div whose id is the refresh target.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The error span is written after the outer panel div has closed, so it sits outside that
    // element; it needs both "enabled" true and a non-null message captured in
    // initTemplateVariables.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "enabled", Boolean.class, null) && (String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("errorMessage") != null) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"error-message\"");
      builderContext.append(">");
      // The message is HTML-escaped before being written.
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("errorMessage")));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  /**
   * No work here: the write-back for the checkbox, URL and login inputs lives in the
   * ValuePopulator callbacks registered while rendering.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * With a current parent, a child already known under labeledName is reused, and a new child of
   * that parent is built only when none is found. Without a parent, a new component is built under
   * the fixed name "JiraServerSettings" and labeledName is not used. In both cases the params are
   * applied to the result, including a reused one.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String labeledName, Map<String, Object> params) {
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent result;

    if (parent != null) {
      result = builderContext.getOldChildTemplateComponent(labeledName);
      if (result == null) {
        result = new JiraServerSettings_HtmlTemplateComponent(parent, labeledName);
      }
    } else {
      result = new JiraServerSettings_HtmlTemplateComponent();
    }

    result.setTemplateParameters(params);

    return result;
  }
}
