/*
 * Renders a Jira project import form as HTML into a TBuilderContext. The form has a project select
 * whose first entry is an empty key shown as the localized "all projects" text, an optional issue
 * id field, and a security-settings checkbox. A components-as-tags checkbox appears only when the
 * settings class allows it, followed by one checkbox per remote issue type and a start button. The
 * before-render handler stores the Jira integration settings entity in jis, and renderTemplate
 * then reads project keys and issue types through that entity, so the handler has to run first.
 * Each input's state comes from the value registerInputValue returns for its labeled input name.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.jira.client.soap.RemoteIssueType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each rendered element gets a cn attribute from getRefPath and an id built by checkId from its
 * full labeled input name. The same labeled names key the posted values read back through
 * ParameterUtil.
 */
public class JiraImportProject_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Settings entity set by the before-render handler; renderTemplate passes it to
   * DnqUtils.getPersistentClassInstance to reach the project keys and issue types.
   */
  private Entity jis;

  /**
   * The constructors differ only in which of action controller, parent component, template name
   * and parameter map they receive; an absent controller or parent goes to the superclass as null.
   */
  public JiraImportProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraImportProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JiraImportProject_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraImportProject_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no explicit template name the component is named "JiraImportProject", the same prefix its
   * localization keys use.
   */
  public JiraImportProject_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraImportProject", templateParameters);
  }

  public JiraImportProject_HtmlTemplateComponent() {
    super(null, null, "JiraImportProject");
  }

  @Override
  protected void initEventHandlers() {
    // Looks up the bean named jiraIntegrationSettings again before rendering, so each render reads
    // whatever entity the service locator returns at that point.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        jis = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from the "id" parameter plus the labeled input name of jiraImportProject. It is
    // set as the refresh element before the hidden check, so it is recorded even when the method
    // returns early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImportProject"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the form markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraImportProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImportProject"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Every increaseIndent below is paired with a later decreaseIndent; this outer level is
    // released only just before the final closing div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The Localizer writes the heading text straight into builderContext, which is why it sits
    // between the opening and closing h5 appends.
    builderContext.append("<h5 class=\"jt-fieldset-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraImportProject.Import_Projects", builderContext);
    builderContext.append("</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      // The fieldset raises the indent by one level; the matching block after the issue-type loop
      // writes the closing tag and lowers it again.
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectJiraProjectLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectJiraProjectLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is built from the "id" parameter and the select's labeled input
    // name, the same pair the select's own id is built from.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectJiraProject")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraImportProject.Project", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Value registered for the select, used only to mark the matching option. If it is null, no
    // option gets the selected attribute, because equals(null) is false.
    String selectedOption = (String) builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectJiraProject"), true), false);
    // Maps an option key to its visible text. A null or empty key becomes the localized
    // all-projects message; any other key is shown as is, so "" shows that message and "ABC" shows
    // "ABC".
    _FunctionTypes._return_P1_E0<? extends String, ? super String> optionText = new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String key) {
        return (key == null || key.length() == 0) ? ((JiraImportProject_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAllProjectsText() : key;
      }
    };
    builderContext.appendIndent();
    builderContext.append("<select");
    builderContext.append(" name=\"");
    // The name attribute comes from getParameterStringWithPostDirect on the select's labeled input
    // name and is HTML-escaped like the id.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectJiraProject"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectJiraProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectJiraProject"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input jt-input\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The empty key is prepended to the settings' project keys, so the first option always stands
    // for all projects. Example: keys A and B give the options "", A, B.
    Iterable<String> projectKeys = Sequence.fromIterable(Sequence.<String>singleton("")).concat(Sequence.fromIterable(((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(jis, "JiraIntegrationSettings")).getProjectKeys(jis)));
    // Each option's value is the key converted by the typeConvertManager bean and HTML-escaped;
    // its text comes from optionText.
    for (String currentOption : projectKeys) {
      builderContext.appendIndent();
      builderContext.append("<option value=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
      builderContext.append("\"");
      // Matching is exact string equality, so a posted "" selects the all-projects entry.
      if (currentOption.equals(selectedOption)) {
        builderContext.append(" selected=\"selected\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
      builderContext.append("</option>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</select>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueIdTextLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueIdTextLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueIdText")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraImportProject.Issue_Id_to_Import", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The free-text issue id field follows the same naming scheme as the select. Its value
    // attribute is whatever registerInputValue returns, escaped with HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueIdText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueIdText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueIdText"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueIdText"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraImportProject.Optionally_you_may_define_issue_id_to_import", builderContext);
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importSecurity"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("importSecurity"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importSecurity"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The security checkbox is registered with InputValue(false). It is checked only when
    // InputUtil.toBoolean of the registered value is true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(false), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importSecurity"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("importSecurityLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importSecurityLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importSecurity")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraImportProject.Import_Security_Settings", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The whole components-as-tags pair, including its label, is emitted only when the static
    // allowImportComponentsAsTags() returns true; otherwise the field is absent from the markup.
    if (JiraIntegrationSettingsImpl.allowImportComponentsAsTags()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importComponentsAsTags"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("importComponentsAsTags"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importComponentsAsTags"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Registered with InputValue(false), like the security checkbox.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(false), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importComponentsAsTags"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("importComponentsAsTagsLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importComponentsAsTagsLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importComponentsAsTags")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraImportProject.Import_Components_as_Tags", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // This delimiter div has no content: the indent and newline inside it produce only a blank
    // indented line.
    builderContext.append("<div");
    builderContext.append(" class=\"block-delimiter block-delimiter_underline\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraImportProject.Import_the_Following_Issue_Types", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Writes one checkbox, label and description for each issue type returned for jis, in the
    // order getIssueTypes yields them.
    for (RemoteIssueType remoteIssueType : ((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(jis, "JiraIntegrationSettings")).getIssueTypes(jis)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The issue type name is passed as an extra argument when building this input's name, id and
      // label target. That keeps each type's checkbox distinct even though all share the labeled
      // input name issueType.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), remoteIssueType.getName())));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueType"));
      builderContext.append("\"");
      // p0 carries the type name, converted by the typeConvertManager bean, next to the shared cn
      // ref path.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(remoteIssueType.getName())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), remoteIssueType.getName())));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Unlike the two checkboxes above, each issue-type checkbox is registered with
      // InputValue(true), and its posted value is read with the type name as an extra argument.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), true, remoteIssueType.getName()), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueTypeLabel"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(remoteIssueType.getName())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueTypeLabel"), remoteIssueType.getName())));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the same labeled name and type name as the
      // checkbox id. For a type named Bug, both use issueType together with Bug.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueType"), remoteIssueType.getName()));
      builderContext.append("\">");
      // The label text is the raw type name, and the description below is the type's description;
      // both are HTML-escaped.
      builderContext.append(HtmlStringUtil.html(remoteIssueType.getName()));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.append(HtmlStringUtil.html(remoteIssueType.getDescription()));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Drops back from the fieldset content level, so the closing fieldset tag lines up with its
    // opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    {
      builderContext.append("</fieldset>");
      builderContext.appendNewLine();
      // Leaves the wrapper content level; the next closing div ends the jt-fieldset-wrapper block.
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string and a newline leaves a blank indented line between the wrapper and
    // the button.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The start button lies outside the fieldset wrapper but inside the outer div, and carries its
    // own cn and checked id like the inputs.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("importProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importProject"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraImportProject.Start_import", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // Final decrease that balances the outer div's increase, returning the indent to where
    // rendering began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Supplies the all-projects text used by optionText for the empty project key, resolved through
   * the localizer bean on each call.
   */
  private String getAllProjectsText() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraImportProject.<All_Projects>");
  }
}
