/*
 * Renders an inline pane for creating a new issue from the current user's draft, and lets client
 * events call its methods by name. renderTemplate writes the pane's HTML: a bookmarklet link, a
 * commands toolbar child "nictb" (only for users with command access) and an edit-issue child "ei"
 * that receives the draft and a finish callback. doBuildComponentTree builds the same children
 * without writing output. Visibility is stored in the template variable "visible", which _show and
 * _hide set while queuing client responses that load or unload the pane. Every method body runs in
 * a shared transaction pattern: it reuses the executor's session if this thread already holds it,
 * and otherwise opens, runs and closes its own.
 */
package jetbrains.charisma.smartui.newInplaceIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.ScriptletBookmark;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A template component whose state lives in its template variables and child components, not in
 * fields, so it can be rebuilt on each rendering and reused between renderings.
 */
public class NewIssue_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors either take a parent component or an action controller and pass null for the
   * other. The ones without a template name use "NewIssue".
   */
  public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewIssue", templateParameters);
  }

  public NewIssue_HtmlTemplateComponent() {
    super(null, null, "NewIssue");
  }

  /**
   * Each handler binds the event path "methodCall_<name>" to the method of that name and reads
   * arguments from event parameters named "__param__<name>". Handlers for the getters drop the
   * returned value; only the side effects, such as queued error messages from isAccessible, reach
   * the client.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_setVisible")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this.setVisible(ControllerOperations.getEventParameter("__param__visible", Boolean.class).booleanValue());
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isVisible")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this.isVisible();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getDraft")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this.getDraft();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isAccessible")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this.isAccessible();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall__show")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this._show();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refresh")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this.refresh(ControllerOperations.getEventParameter("__param__outlineLastAttachment", Boolean.class).booleanValue());
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall__hide")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this._hide();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createOnEditFinish")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this.createOnEditFinish();
      }
    });
    // This is the path the script written by isAccessible calls, passing window.location as
    // returnTo.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_login")) {
      public void handle() {
        NewIssue_HtmlTemplateComponent.this.login(ControllerOperations.getEventParameter("__param__returnTo", String.class));
      }
    });
  }

  /**
   * Every public and private method below runs through this executor. It decides whether a call
   * joins the session already held by the thread or opens its own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the pane as nested divs: the outer pane, a bookmarklet block, and the issue container
   * holding the optional toolbar and the edit-issue child. The child-building steps here must stay
   * in step with doBuildComponentTree, or the two passes would disagree about which children
   * exist.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the labeled input name "newIssuePane". It is registered as the refresh
    // element, so refreshing this component replaces that div.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssuePane")});
    this.setRefreshElementId(id);
    // If tryRenderHidden reports that it has handled the output, none of the pane markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    //attribs
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "newIssuePane", the same name _show passes to
    // getWidget to find the element on the client.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newIssuePane"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssuePane"))));
    builderContext.append("\"");
    builderContext.append(" class=\"newIssue\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"newIssueBookmarklet\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("boolmarkletLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("boolmarkletLink"))));
        builderContext.append("\"");
        builderContext.append(" class=\"noteBrd\"");
        builderContext.append(" href=\"");
        // The bookmarklet script is prefixed with "javascript:" and HTML-escaped, because it is
        // placed inside a double-quoted href attribute.
        builderContext.append(HtmlStringUtil.html("javascript:" + ScriptletBookmark.getContent()));
        builderContext.append("\">Create Issue</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" bookmarklet");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new edit issueContainer\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The same permission check is made in doBuildComponentTree. The toolbar child is created
      // and rendered only when this is true, so both passes must use the same condition.
      final boolean hasAccessToCommands = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident());
      if (hasAccessToCommands) {
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"jt-toolbar\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            {
              final Map<String, Object> templateParameters = new StringHashMap<Object>();
              // Passes the parent's own "addFileAction" parameter through to the toolbar, cast to
              // a two-argument function type. If the parent has none, null is stored.
              templateParameters.put("addFileAction", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String childTemplateName = "nictb";
                // A child kept from the previous rendering is reused and only gets the new
                // parameters, so its state survives re-rendering. Otherwise a new child is created
                // under this parent.
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(templateParameters);
                }
              } else {
                // With no current component there is no parent to attach to, so a standalone
                // toolbar is built with the default constructor and then given the parameters.
                childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent();
                childTemplateComponent.setTemplateParameters(templateParameters);
              }
              // The ref name "nictb" is what getRefPath and child lookups use to find this
              // toolbar.
              childTemplateComponent.setRefName("nictb");
              TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
              if (parentComponent != null) {
                // Registering the child under its template name is what lets the next rendering
                // retrieve it via getOldChildTemplateComponent.
                parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }
          builderContext.appendNewLine();
        }

        // Closes the jt-toolbar div. It sits inside the access check, so the open and close tags
        // are written together or not at all.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }

    }

    {
      // The edit-issue child gets the current user's draft as "issue" and the callback from
      // createOnEditFinish as "onEditFinish". Both are computed fresh on every rendering, so a
      // reused child always sees the current draft.
      final Map<String, Object> editIssueParameters = new StringHashMap<Object>();
      editIssueParameters.put("issue", (Entity) ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraft());
      editIssueParameters.put("onEditFinish", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnEditFinish());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent editIssueComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ei";
        editIssueComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (editIssueComponent == null) {
          editIssueComponent = new EditIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, editIssueParameters);
        } else {
          editIssueComponent.setTemplateParameters(editIssueParameters);
        }
      } else {
        // With no current component the child is standalone, created with the default constructor
        // and then given the parameters.
        editIssueComponent = new EditIssue_HtmlTemplateComponent();
        editIssueComponent.setTemplateParameters(editIssueParameters);
      }
      editIssueComponent.setRefName("ei");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(editIssueComponent.getTemplateName(), editIssueComponent);
      }
      // The edit-issue child is rendered inside the issueContainer div, after the toolbar when the
      // toolbar is present.
      TemplateComponent.buildTemplateComponent(editIssueComponent, builderContext);
    }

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
   * Builds the same child tree as renderTemplate without producing markup. Unlike renderTemplate,
   * it does not call setRefName, and without a current component it uses the constructor that
   * takes the parameters directly.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Must match the check in renderTemplate so that the toolbar child exists in the tree exactly
    // when it is rendered.
    final boolean hasAccessToCommands = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident());
    if (hasAccessToCommands) {
      {
        final Map<String, Object> templateParameters = new StringHashMap<Object>();
        templateParameters.put("addFileAction", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "nictb";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(templateParameters);
          } else {
            childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
          }
          // Attaches the child whether it is reused or new, so the tree always lists the current
          // toolbar.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }

    {
      final Map<String, Object> editIssueParameters = new StringHashMap<Object>();
      // Uses the same draft and callback as renderTemplate, so the built tree and the rendered
      // output describe the same issue.
      editIssueParameters.put("issue", (Entity) ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraft());
      editIssueParameters.put("onEditFinish", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnEditFinish());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent editIssueComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ei";
        editIssueComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (editIssueComponent != null) {
          editIssueComponent.setTemplateParameters(editIssueParameters);
        } else {
          editIssueComponent = new EditIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, editIssueParameters);
        }
        // refresh later finds this child through getChildrenTemplateComponents(this).get("ei"), so
        // this registration must happen before refresh is called.
        currentTemplateComponent.addChildTemplateComponent(editIssueComponent.getTemplateName(), editIssueComponent);
      } else {
        editIssueComponent = new EditIssue_HtmlTemplateComponent(editIssueParameters);
      }
      TemplateComponent.buildComponentTree(editIssueComponent, builderContext);
    }

  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Dispatches to _show or _hide. Those private methods open their own transaction only if this
   * call did not already provide one.
   */
  public void setVisible(final boolean visible) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    // reuse the current session only when it belongs to this executor
    if (tran == null || tran != exec.getSession()) {
      // prolog opens a session that belongs to this call. epilog in the finally block closes it,
      // and only the call that opened it does so.
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        // start runs only for an owned session; a joined session is assumed to be started by its
        // owner.
        exec.start();
      }
      {
        if (visible) {
          _show();
        } else {
          _hide();
        }
      }
    } catch (Throwable ex) {
      // An owning call reports the failure through the executor and throws DoNothingException
      // instead of the original error. A joined call rethrows so the owning caller handles it,
      // wrapping checked exceptions in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  public boolean isVisible() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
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
      // A missing "visible" variable counts as false, so a newly created component reports hidden
      // until _show has run.
      return getTemplateVariables().get("visible") == null ? false : (Boolean) getTemplateVariables().get("visible");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  public Entity getDraft() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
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
      // The draft is taken from the current resident user, wrapped as the persistent "User" class.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraft(CurrentUserResidence.getResident());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true only when the user has CREATE_ISSUE permission and at least one project grants
   * it. Every false result also queues an error message for the client. Example: with permission
   * but no such project, a user who may create projects and whose license allows it sees a link to
   * CreateProject; anyone else sees the plain "no projects" text.
   */
  public boolean isAccessible() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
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
      boolean accessible = false;
      final boolean canCreateIssue = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident());
      if (canCreateIssue) {
        // Permission alone is not enough; the project query must also be non-empty, or there would
        // be nowhere to file the issue.
        if (QueryOperations.isEmpty(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident()))) {
          // The license check runs only if the user has CREATE_PROJECT, because of short-circuit
          // evaluation.
          final boolean canCreateProject = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident()) && ProjectImpl.licenseAllowToCreateProject();
          if (canCreateProject) {
            {
              Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    builderContext.append("Create <a href=\"");
                    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CreateProject", "")));
                    builderContext.append("\">new project</a> first.");
                  }
              }, false)));
            }
          } else {
            {
              Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "There're no projects to create issue in."));
            }
          }
        } else {
          accessible = true;
        }
      } else {
        {
          // Without CREATE_ISSUE permission, the message offers a log-in link plus a script that
          // sends the click to the login event instead of following the href.
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("Insufficient permissions for creating a new issue. Please ");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<a href=\"");
                builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
                builderContext.append("\" id=\"");
                // The id "logout" is registered through checkId, and the script below looks the
                // anchor up by this exact id.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("logout")));
                builderContext.append("\">log in first</a>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<script type=\"text/javascript\"");
                builderContext.append(LinkUtil.DEFER_STRING);
                builderContext.append(">");
                builderContext.appendIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("$(document.getElementById(\"logout\")).click(function () {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    builderContext.append("Webr.Event.callMethod(\"");
                    // The event path points to this component's methodCall_login handler and
                    // passes the current page as returnTo. Returning false stops the browser from
                    // following the LoginForm href directly.
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_login")));
                    builderContext.append("\", {__param__returnTo: window.location});");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("return false;");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("});");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }
                builderContext.append("</script>");
                builderContext.appendNewLine();
              }
          }, false, this)));
        }
      }
      return accessible;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Queues the load response first, then a script that finds the pane by its widget id and shows
   * it, and only then records visible as true. If an earlier step throws, the flag keeps its old
   * value.
   */
  private void _show() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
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
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      {
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                // The widget id is escaped as a string literal because it is placed inside a
                // double-quoted JavaScript string.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("newIssuePane").getWidgetId()));
                builderContext.append("\", [])).show();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
          }, false, this)));
      }
      getTemplateVariables().put("visible", true);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Re-renders only the edit-issue child, not the whole pane. It depends on "ei", and for the
   * outline option on the "atch" child of "ei", already being registered by an earlier tree build
   * or rendering.
   */
  public void refresh(boolean outlineLastAttachment) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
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
      {
        // When asked, sets "outlineLast" on the attachment panel before the refresh is queued, so
        // the refreshed markup can use it.
        if (outlineLastAttachment) {
          ((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(
              ((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ei"))
            ).get("atch")
          ).getTemplateVariables().put("outlineLast", true);
        }

        // The refresh response is queued on the "ei" component itself, so only that child's
        // element is replaced.
        Widget.addCommandResponseSafe(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ei")), HtmlTemplate.refresh(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ei"))));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Marks the pane hidden first, then queues a script that moves focus to the search field, then
   * queues the unload response, in that order.
   */
  private void _hide() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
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
      getTemplateVariables().put("visible", false);
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("charisma.smartui.App.setFocusToSearchField();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
        }, false, this)));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback the edit-issue child calls when editing ends. The transaction wrapper
   * covers only creating the closure; its later invocation runs in whatever session the caller
   * holds.
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> createOnEditFinish() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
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
      // The closure keeps this component as t so it can queue responses and call _hide and
      // getDraft on it later.
      final NewIssue_HtmlTemplateComponent t = this;

      return new _FunctionTypes._void_P1_E0<Boolean>() {
        public void invoke(Boolean submit) {
          // On submit it closes the error popup and shows an info message, passed the value 5000,
          // that links to the issue the user profile's "lastCreated" points to. On cancel it hides
          // the pane. In both cases the "onFinish" parameter then receives the created issue on
          // submit, or the draft on cancel, together with the submit flag.
          if (submit) {
            Widget.addCommandResponseSafe(t, BaseHtmlTemplate.closeErrorsPopup(t));
            final String message = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("Issue <a href=\"");
                  // The link targets the "Issue" template with an issueId query parameter. The id
                  // is read from the lastCreated issue and converted by the typeConvertManager
                  // bean.
                  builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated"), "Issue")).getId(AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
                  builderContext.append("\">");
                  // The link text is the same issue id, HTML-escaped.
                  builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated"), "Issue")).getId(AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated"))));
                  builderContext.append("</a> was reported");
                }
            }, false, NewIssue_HtmlTemplateComponent.this);
            Widget.addCommandResponseSafe(t, BaseHtmlTemplate.showInfoMessage(t, message, 5000));
          } else {
            t._hide();
          }
          ((_FunctionTypes._void_P2_E0) NewIssue_HtmlTemplateComponent.this.getTemplateParameters().get("onFinish")).invoke(submit.booleanValue() ? AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated") : t.getDraft(), submit);
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Logs the current user out through the securityNavigator bean with returnTo, then queues a
   * client redirect to the LoginForm template.
   */
  private void login(String returnTo) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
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
      {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).logout(returnTo);
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory used when another template embeds this one. It reuses the child kept from the previous
   * rendering under templateName if one exists. The given parameters are always set, replacing any
   * the reused component had.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      // reuse the child component from the previous rendering when there is one
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component there is no parent to look in, so a standalone component named
      // "NewIssue" is created.
      templateComponent = new NewIssue_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
