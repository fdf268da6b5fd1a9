/*
 * Serves an admin page for setting up a connection to a remote issue tracker and importing its
 * projects as local projects. On each entry it gets the shared settings entity and the
 * asynchronous import processor from the service locator, reads whether an import is running, and
 * starts a hidden ticker that polls that status until the import ends. Button and checkbox events
 * raised inside the nested JiraIntegrationContent child (its JiraServerSettings and
 * JiraImportProject parts) are handled here, so the form values they need are read back from those
 * children's widgets. Starting an import gathers the stored credentials and the form choices into
 * a JiraImportSettings, hands it to an ImportJiraProjectsJob, then turns the ticker on. Each tick
 * re-reads the status and refreshes the content child with the current isImporting flag.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.admin.ImportJiraProjectsJob;
import jetbrains.charisma.admin.JiraImportSettings;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JiraIntegration_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Issue type names the user has unchecked. It is reset to an empty set on every onEnter, so all
   * types are included until a checkbox is cleared, and it is passed as is to the import settings.
   */
  private Set<String> restrictedIssueTypes;
  /**
   * Settings entity from the service locator holding jiraUrl, jiraLogin and jiraPassword. The save
   * handler writes the password into it, and startImport reads all three.
   */
  private Entity jis;
  /**
   * Last import state read from the processor by checkImportStatus. It decides whether the ticker
   * runs and is passed to the content child as its isImporting parameter.
   */
  private boolean isImporting;
  /**
   * Shared processor that reports import progress and holds the last import error message.
   */
  private JiraSoapAsyncProcessor jiraProcessor;
  /**
   * Last error read from the processor. It is forced to an empty string while an import runs, so
   * no error popup is shown mid-import.
   */
  private String errorMessage;

  /**
   * Constructor for nested templateComponent
   */
  public JiraIntegration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructor for nested templateComponent without templateParameters
   */
  public JiraIntegration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructor for root templateComponent
   */
  public JiraIntegration_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Constructor with templateActionController and parent templateComponent
   */
  public JiraIntegration_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructor for root templateComponent without templateActionController
   */
  public JiraIntegration_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraIntegration", templateParameters);
  }

  /**
   * Constructor for root templateComponent without templateActionController and templateParameters
   */
  public JiraIntegration_RootHtmlTemplateComponent() {
    super(null, null, "JiraIntegration");
  }

  @Override
  protected void initEventHandlers() {
    // On each tick the processor is read again. Once the import has ended, the ticker is stopped,
    // but the content child is still refreshed one last time so it renders with isImporting false.
    addEventHandler(new TemplateEventHandler(getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkImportStatus();
        if (!(isImporting)) {
          stopTimer();
        }
        ((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent")).getTemplateParameters().put("isImporting", isImporting);
        Widget.addCommandResponseSafe(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent")), HtmlTemplate.refresh(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraServerSettings").getWidget("saveJiraSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A blank password field leaves the stored password unchanged, so saving the other server
        // fields does not wipe it.
        if (isNotEmptyPassword(((String) ControllerOperations.getLabeledInputValue(((JiraServerSettings_HtmlTemplateComponent) getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraServerSettings")).getWidget(ParameterUtil.getParameterString("jiraPassword")).getWidgetId(), java.lang.String.class)))) {
          PrimitiveAssociationSemantics.set(jis, "jiraPassword", ((Comparable) ControllerOperations.getLabeledInputValue(((JiraServerSettings_HtmlTemplateComponent) getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraServerSettings")).getWidget(ParameterUtil.getParameterString("jiraPassword")).getWidgetId(), java.lang.String.class)), java.lang.String.class);
        }
        // Flushes the current transient session so pending changes to the settings entity are
        // persisted before the whole root is refreshed.
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(JiraIntegration_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraServerSettings").getWidget("enableJiraIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The handler reads no widget value itself. It only flushes pending session changes and
        // re-renders the root, so the panel shows the stored state.
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(JiraIntegration_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraImportProject").getWidget("issueType").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the issue type name bound to the clicked checkbox. Checked removes it
        // from restrictedIssueTypes and unchecked adds it. Set semantics keep repeated clicks
        // harmless: unchecking the same type twice leaves one entry.
        if (((Boolean) ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("issueType", HtmlComponentUtil.getParameter(0, String.class))).getWidgetId(), java.lang.Boolean.class))) {
          SetSequence.fromSet(restrictedIssueTypes).removeElement(HtmlComponentUtil.getParameter(0, String.class));
        } else {
          SetSequence.fromSet(restrictedIssueTypes).addElement(HtmlComponentUtil.getParameter(0, String.class));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraImportProject").getWidget("importProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String projectKey = getProjectKey();
        // An empty key means no project or the all-projects entry was chosen. The import then
        // starts at once with a null key, skipping the license and existence checks.
        if (projectKey == null || projectKey.length() == 0) {
          startImport();
        } else {
          if (EntityOperations.equals(ProjectImpl.findProject(projectKey), null)) {
            // No local project has this key yet, so importing would create one. The import is
            // refused once the licensed project count is reached: a limit of 10 with 10 projects
            // stored gives 10 <= 10 and shows the error.
            if (CharismaLicenseChecker.getProjectCount() <= QueryOperations.getSize(QueryOperations.queryGetAll("Project"))) {
              Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(JiraIntegration_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraIntegration_TemplateController.Can_t_create_project_due_to_license_restrictions")));
            } else {
              startImport();
            }
          } else {
            // existing project: ask for confirmation before importing into it
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Emits a browser script. If the user confirms, it calls the methodCall_startImport
              // event path, which the last handler in initEventHandlers maps back to startImport.
              // Cancelling sends nothing to the server.
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("if (window.confirm(\"");
                // The localized message goes through JsStringUtil.stringLiteral before it is
                // placed inside the quotes of the generated script.
                builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraIntegration.Project_already_exists_Import_new_and_changed_issues")));
                builderContext.append("\")) {");
                builderContext.appendNewLine();
                builderContext.increaseIndent();

                builderContext.appendIndent();
                builderContext.append("Webr.Event.callMethod(\"");
                builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_startImport")));
                builderContext.append("\", {});");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();

                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, JiraIntegration_RootHtmlTemplateComponent.this)));
          }
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Second argument: a Boolean check for this event, true when the current user holds the
      // CREATE_PROJECT permission.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident());
      }
    }));
    // Target of the confirmation script's callMethod. A confirmed import into an existing project
    // reaches startImport without repeating the license check, since no new project is created.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_startImport")) {
      @Override
      public void handle() {
        startImport();
      }
    });
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Page title: the localized pattern takes the application name, HTML-escaped, as its {0}
    // argument.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraIntegration.JIRA_Integration_Settings_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // The whole page requires ADMIN_APP, unlike the import button, whose check is CREATE_PROJECT.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    // Dependencies and selection state are set up again on every entry, before checkImportStatus,
    // which needs jiraProcessor.
    jis = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
    jiraProcessor = (JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor");
    restrictedIssueTypes = SetSequence.fromSet(new HashSet<String>());
    checkImportStatus();
    // A running import restarts polling. Otherwise a stored error, already queued for display by
    // checkImportStatus above, is cleared on the processor.
    if (isImporting) {
      startTimer();
    } else if (isNotEmptyError(errorMessage)) {
      jiraProcessor.setErrorMessage(null);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegration"));
    // The refresh element id is registered before tryRenderHidden may return early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraIntegration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegration.JIRA_Integration", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Hidden span bound to the ticker widget. startTimer and stopTimer address it through its
    // widget id.
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ticker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ticker"))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();

    // The content child gets a fresh parameter map with the current isImporting flag. A child kept
    // from the previous render is reused with these parameters; otherwise a new one is created
    // under this component.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("isImporting", isImporting);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "JiraIntegrationContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is built standalone with no controller or parent.
      childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("JiraIntegrationContent");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is written here, inside the panel content div that is closed below.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same child as renderTemplate, with the same isImporting parameter, but writes no
    // markup. Both paths leave a JiraIntegrationContent child registered under its template name
    // when a current component exists.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("isImporting", isImporting);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "JiraIntegrationContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  private void checkImportStatus() {
    // Reads the processor state into isImporting and errorMessage. When an import has finished
    // with a message, it queues an error popup. It is called on entry and on every tick.
    isImporting = jiraProcessor.isImporting();
    errorMessage = (isImporting) ? "" : jiraProcessor.getErrorMessage();
    if (isNotEmptyImportError(errorMessage)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, errorMessage));
    }
  }

  /**
   * Extracts the project key from a selection like "Name (KEY)"; null for no or all projects.
   */
  private String getProjectKey() {
    String value = ((String) ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("selectJiraProject")).getWidgetId(), java.lang.String.class));
    // Returns null for an empty selection, one shorter than two characters, or the all-projects
    // entry matched ignoring case.
    if (value == null || value.length() == 0 || value.length() < 2 || value.equalsIgnoreCase("<all projects>")) {
      return null;
    }
    // Takes the text between the last '(' and the final character. For example, "Demo Tracker
    // (DEM)" has '(' at 13 and length 18, so substring(14, 17) returns "DEM".
    return value.substring(value.lastIndexOf('(') + 1, value.length() - 1);
  }

  private void startTimer() {
    // Starts the ticker with 1000 as its period, then refreshes the content child so it redraws
    // with the current state.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("ticker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("ticker")).getWidgetId(), 1000));
    Widget.addCommandResponseSafe(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("JiraIntegrationContent")), HtmlTemplate.refresh(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("JiraIntegrationContent"))));
  }

  private void stopTimer() {
    // Only stops the ticker; the tick handler refreshes the content child itself.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("ticker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("ticker")).getWidgetId()));
  }

  private void startImport() {
    JiraImportSettings importSettings = new JiraImportSettings();
    // Credentials come from the stored settings entity, not from the form, so unsaved edits in the
    // server settings fields are not used.
    importSettings.setJiraUri(((String) PrimitiveAssociationSemantics.get(jis, "jiraUrl", java.lang.String.class, null)));
    importSettings.setUserName(((String) PrimitiveAssociationSemantics.get(jis, "jiraLogin", java.lang.String.class, null)));
    importSettings.setPassword(((String) PrimitiveAssociationSemantics.get(jis, "jiraPassword", java.lang.String.class, null)));
    // A null key (nothing or all projects selected) is passed through unchanged.
    importSettings.setProjectKey(getProjectKey());
    importSettings.setRestrictedIssueTypes(restrictedIssueTypes);
    importSettings.setImportSecurity(((Boolean) ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("importSecurity")).getWidgetId(), java.lang.Boolean.class)));
    importSettings.setComponentsAsTags(((Boolean) ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("importComponentsAsTags")).getWidgetId(), java.lang.Boolean.class)));
    // The issue id text is trimmed; a null value stays null.
    importSettings.setIssueId(trimValue(((String) ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("issueIdText")).getWidgetId(), java.lang.String.class))));
    // The job object is created and not kept. The page then follows progress through jiraProcessor
    // via the ticker that startTimer turns on.
    new ImportJiraProjectsJob(importSettings);
    startTimer();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller, the component starts from an empty parameter map instead of the
    // superclass's parameters.
    TemplateActionController action = templateActionController;
    if ((action != null)) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  public static boolean isNotEmptyPassword(String value) {
    // True for any non-null, non-empty string. Whitespace counts as non-empty, so a password made
    // of spaces is saved.
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyError(String value) {
    // Same test, used in onEnter to decide whether to clear the processor's error.
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyImportError(String value) {
    // Same test, used by checkImportStatus to decide whether to show the error popup.
    return value != null && value.length() > 0;
  }

  public static String trimValue(String value) {
    // Strips leading and trailing whitespace, so "  ABC-12 " becomes "ABC-12"; null stays null.
    return (value == null) ? null : value.trim();
  }
}
