/*
 * Drives the JIRA integration admin panel: it stores JIRA server settings, lets an administrator
 * pick a JIRA project and the issue types to skip, and starts an import, then polls import status.
 * onEnter loads the settings entity, the async processor and an empty restricted-issue-type set
 * into template variables, which the event handlers and private methods then read and change.
 * Rendering wraps one JiraIntegrationContent child in nested panels and passes it the isImporting
 * flag. While an import runs, a one-second ticker calls checkImportStatus, refreshes the child and
 * stops itself once the processor reports that the import has finished.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.admin.JiraImportSettings;
import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.admin.JiraSoapImportJob;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.tickComponent.runtime.TickComponentUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Period;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root template component named "JiraIntegration". Its state lives in template variables set by
 * onEnter and checkImportStatus ("jis", "jiraProcessor", "restrictedIssueTypes", "isImporting",
 * "errorMessage"), so handlers rely on onEnter having run first.
 */
public class JiraIntegration_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Child-component constructor. It has no action controller, so initTemplateParameters defers to
   * the superclass.
   */
  public JiraIntegration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraIntegration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-level constructor with an action controller. Because the controller is non-null,
   * initTemplateParameters starts from an empty map.
   */
  public JiraIntegration_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraIntegration_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone constructors use the fixed template name "JiraIntegration" and have neither a
   * controller nor a parent.
   */
  public JiraIntegration_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraIntegration", templateParameters);
  }

  public JiraIntegration_RootHtmlTemplateComponent() {
    super(null, null, "JiraIntegration");
  }

  /**
   * Registers the handlers for the widgets of this component and of its JiraServerSettings and
   * JiraImportProject grandchildren. It also registers the methodCall_* event paths, so the
   * private methods can be invoked as client events.
   */
  protected void initEventHandlers() {
    // Ticker tick: re-reads import status, stops ticking once the import is over, and pushes the
    // fresh flag into the content child before refreshing only that child.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkImportStatus();
        // isImporting was just written by checkImportStatus, so the unboxing here sees the current
        // processor state.
        if (!((Boolean) getTemplateVariables().get("isImporting"))) {
          stopTimer();
        }
        (((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).getTemplateParameters().put("isImporting", ((Boolean) getTemplateVariables().get("isImporting")));
        Widget.addCommandResponseSafe((((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))), HtmlTemplate.refresh(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))));
      }
    }));
    // Save button of the server settings form. The stored password is overwritten only when the
    // password field is non-empty, so leaving it blank keeps the existing password.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraServerSettings").getWidget("saveJiraSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (StringUtils.isNotEmpty(ControllerOperations.getLabeledInputValue(((JiraServerSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraServerSettings")).getWidget(ParameterUtil.getParameterString("jiraPassword")).getWidgetId(), String.class))) {
          PrimitiveAssociationSemantics.set((Entity) getTemplateVariables().get("jis"), "jiraPassword", ControllerOperations.getLabeledInputValue(((JiraServerSettings_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraServerSettings")).getWidget(ParameterUtil.getParameterString("jiraPassword")).getWidgetId(), String.class), String.class);
        }
        // Commits the changes to the settings entity in the current session before the whole panel
        // is refreshed, so the refreshed view reflects the saved values.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(JiraIntegration_RootHtmlTemplateComponent.this));
      }
    }));
    // Toggling the enable checkbox only commits and refreshes. The value change itself is expected
    // to have reached the entity through bindings before this handler runs.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraServerSettings").getWidget("enableJiraIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(JiraIntegration_RootHtmlTemplateComponent.this));
      }
    }));
    // Issue type checkbox. Parameter 0 is the issue type name, and the same parameter also selects
    // the widget instance. Checked means import, so the type is removed from the restricted set;
    // unchecked adds it back. Because this is a set, repeated clicks never create duplicates.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraImportProject").getWidget("issueType").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ControllerOperations.<Boolean>getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(JiraIntegration_RootHtmlTemplateComponent.this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("issueType", new Object[]{HtmlComponentUtil.<String>getParameter(0, String.class)})).getWidgetId(), Boolean.class)) {
          SetSequence.fromSet(((Set<String>) getTemplateVariables().get("restrictedIssueTypes"))).removeElement(HtmlComponentUtil.<String>getParameter(0, String.class));
        } else {
          SetSequence.fromSet(((Set<String>) getTemplateVariables().get("restrictedIssueTypes"))).addElement(HtmlComponentUtil.<String>getParameter(0, String.class));
        }
      }
    }));
    // Import button. A new project is created only within the license project count. For an
    // existing project the browser is asked to confirm, and on confirmation it calls the
    // methodCall_startImport event.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "JiraIntegrationContent"), "JiraImportProject").getWidget("importProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String projectKey = getProjectKey();
        Entity project = ProjectImpl.findProject(projectKey);
        // No project matches the selected key, so the import would create a project, and the
        // license limit must be checked first.
        if (EntityOperations.equals(project, null)) {
          // Refuses when the licensed count is not above the number of existing Project entities.
          // For example, a limit of 10 with 10 projects shows the error, while 9 projects lets the
          // import start.
          if (CharismaLicenseChecker.getProjectCount() <= QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()))) {
            Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(JiraIntegration_RootHtmlTemplateComponent.this, "Can't create project due to license restrictions"));
          } else {
            startImport();
          }
        } else {
          // Sends JavaScript that asks for confirmation and, if accepted, fires the startImport
          // event path of this component. That path goes through the methodCall_startImport
          // handler, which runs its checks again.
          JiraIntegration_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"Project already exists. Import new and changed issues?\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_startImport")));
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
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the import button handler: it applies only when the current user holds
      // CREATE_PROJECT.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident());
      }
    }));
    // Exposes each private method as a client-callable event path named methodCall_<method>. The
    // return values are discarded.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_checkImportStatus")) {
      public void handle() {
        checkImportStatus();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getProjectKey")) {
      public void handle() {
        getProjectKey();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_startTimer")) {
      public void handle() {
        startTimer();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_stopTimer")) {
      public void handle() {
        stopTimer();
      }
    });
    // Reached from the confirmation script or directly by event path. It therefore repeats the
    // CREATE_PROJECT permission check and the license check instead of relying on the import
    // button's guard.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_startImport")) {
      public void handle() {
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident()))) {
          return;
        }
        // The license limit matters only when the key matches no project. An existing project is
        // updated and does not count against the limit.
        if (EntityOperations.equals(ProjectImpl.findProject(getProjectKey()), null) && CharismaLicenseChecker.getProjectCount() <= QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()))) {
          Widget.addCommandResponseSafe(JiraIntegration_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(JiraIntegration_RootHtmlTemplateComponent.this, "Can't create project due to license restrictions"));
          return;
        }
        startImport();
      }
    });
  }

  /**
   * Private methods reuse the request's transaction when it is this executor's session; otherwise
   * they open and close their own through this executor.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Runs on entering the page. It binds the settings singleton and the async processor and starts
   * a new empty set of restricted issue types, so choices from a previous visit are not carried
   * over.
   */
  protected void onEnter() {
    getTemplateVariables().put("jis", JiraIntegrationSettingsImpl.getInstance());
    getTemplateVariables().put("jiraProcessor", JiraSoapAsyncProcessor.getInstance());
    getTemplateVariables().put("restrictedIssueTypes", SetSequence.fromSet(new HashSet<String>()));
    // Must run before the isImporting check below, because that variable is filled only by
    // checkImportStatus.
    checkImportStatus();
    // Resumes polling if an import is already running. Otherwise, a pending error has already been
    // queued for display by checkImportStatus and is cleared on the processor, so it is shown only
    // once.
    if (((Boolean) getTemplateVariables().get("isImporting"))) {
      startTimer();
    } else if (StringUtils.isNotEmpty(((String) getTemplateVariables().get("errorMessage")))) {
      ((JiraSoapAsyncProcessor) getTemplateVariables().get("jiraProcessor")).setErrorMessage(null);
    }
  }

  /**
   * Emits the panel markup and builds the content child inside it. The refresh element id is set
   * before the hidden-render check, so a later refresh can target this element even when nothing
   * is output now.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegration")});
    this.setRefreshElementId(id);
    // When the component renders hidden, no inner markup or child is produced.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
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
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">JIRA Integration</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The child receives only the isImporting flag from the variables of the current component.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("isImporting", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("isImporting")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "JiraIntegrationContent";
      // Reuses the child from the previous render, if one exists, so that its state survives
      // refreshes. Otherwise a new child is created with this component as parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to, so a parent-less child is
      // built.
      childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("JiraIntegrationContent");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      // Registers the child under its template name. This is what
      // getChildrenTemplateComponents(...).get("JiraIntegrationContent") in the handlers relies
      // on.
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    // The four decreases below undo the four indent increases above, one for each opened div.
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
  }

  /**
   * Builds the same child tree as renderTemplate but emits no markup. It reuses the old child by
   * name, or creates one, and registers it with the current component.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("isImporting", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("isImporting")));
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
      // With no current component the child is created stand-alone and is not registered with any
      // parent.
      childTemplateComponent = new JiraIntegrationContent_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reads the processor's import state into isImporting. It sets errorMessage to an empty string
   * while an import runs and to the processor's message otherwise, and shows any non-empty message
   * as an error on this component.
   */
  private void checkImportStatus() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Shared transaction pattern: if the thread has no session, or one that is not this
    // executor's, a new transaction is opened and later closed in finally. Otherwise the method
    // runs inside the caller's transaction.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      getTemplateVariables().put("isImporting", (((JiraSoapAsyncProcessor) getTemplateVariables().get("jiraProcessor")).isImporting()));
      // While importing the message is forced to an empty string, so no stale error is shown
      // during a running import.
      getTemplateVariables().put("errorMessage", (((boolean) ((Boolean) getTemplateVariables().get("isImporting")) ?
        "" :
        ((JiraSoapAsyncProcessor) getTemplateVariables().get("jiraProcessor")).getErrorMessage()
      )));
      if (StringUtils.isNotEmpty(((String) getTemplateVariables().get("errorMessage")))) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((String) getTemplateVariables().get("errorMessage"))));
      }
    } catch (Throwable ex) {
      // With its own transaction, the executor handles the failure and DoNothingException ends
      // processing. Inside a caller's transaction, the exception propagates, wrapped if it is
      // checked.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the project key parsed from the selected JIRA project label, or null when the
   * selection is empty or shorter than two characters.
   */
  private String getProjectKey() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String value = ControllerOperations.getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("selectJiraProject")).getWidgetId(), String.class);
      // The guard rejects empty or one-character values. For "Demo Project (DEMO)", the last '('
      // is at index 13, so substring(14, 18) gives "DEMO". A value with no '(' keeps everything
      // but its last character.
      if (StringUtils.isEmpty(value) || value.length() < 2) {
        return null;
      }
      // the key is the text after the last '(' without the closing character
      return value.substring(value.lastIndexOf('(') + 1, value.length() - 1);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Starts the ticker with a one-second period and refreshes the content child, so the page
   * switches to its importing view.
   */
  private void startTimer() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      TickComponentUtil.start(this.getWidget("ticker"), Period.seconds(1));
      Widget.addCommandResponseSafe((((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))), HtmlTemplate.refresh(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Stops the ticker. It is called from the tick handler once isImporting turns false.
   */
  private void stopTimer() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      TickComponentUtil.stop(this.getWidget("ticker"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Collects the connection settings from the settings entity and the import options from the
   * JiraImportProject form into a JiraImportSettings, then creates the import job and starts
   * polling.
   */
  private void startImport() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      JiraImportSettings importSettings = new JiraImportSettings();
      importSettings.setJiraUri(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("jis"), "jiraUrl", String.class, null)));
      importSettings.setUserName(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("jis"), "jiraLogin", String.class, null)));
      // The stored password is used as it is; the save handler keeps the old one when the field is
      // left blank.
      importSettings.setPassword(((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("jis"), "jiraPassword", String.class, null)));
      // getProjectKey runs inside this transaction, because the thread's session is now the
      // executor's, so it does not open a nested one.
      importSettings.setProjectKey(getProjectKey());
      // Passes the live restricted set, so further checkbox clicks after this call act on the same
      // set object.
      importSettings.setRestrictedIssueTypes(((Set<String>) getTemplateVariables().get("restrictedIssueTypes")));
      importSettings.setImportSecurity(ControllerOperations.<Boolean>getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("importSecurity")).getWidgetId(), Boolean.class));
      importSettings.setComponentsAsTags(ControllerOperations.<Boolean>getLabeledInputValue(((JiraImportProject_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((JiraIntegrationContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("JiraIntegrationContent"))).get("JiraImportProject")).getWidget(ParameterUtil.getParameterString("importComponentsAsTags")).getWidgetId(), Boolean.class));
      // The job is created with the settings and the new object is not kept. startTimer then
      // begins polling the processor for the import state.
      new JiraSoapImportJob(importSettings);
      startTimer();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * A component with an action controller starts from an empty parameter map. Other components
   * take the superclass's parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    if (this.templateActionController != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Factory for embedding this template: it reuses the previous child of the same name when the
   * current component has one, and otherwise creates a new instance. In both cases it applies the
   * given parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new JiraIntegration_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new JiraIntegration_RootHtmlTemplateComponent();
    }
    // Parameters are set here, after construction, because the reuse path and the parent-less path
    // both use constructors without a parameter map.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
