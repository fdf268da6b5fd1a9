/*
 * Renders a fixed-width dialog for editing the cron expression of a backup configuration entity
 * passed as the "dbConfig" template parameter, and handles its show, save and cancel actions. The
 * client posts events that initEventHandlers routes to showDlg2, save2 and cancel2. showDlg2
 * stores an optional callback in the component's template variables and makes the dialog visible.
 * save2 writes the typed expression onto the entity, commits, reschedules the backup, hides the
 * dialog and runs that callback. cancel2 aborts pending changes and hides the dialog. Each action
 * either joins the executor's current session or opens its own for the duration of the call.
 */
package jetbrains.charisma.maintenance;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Markup is built by string appends in renderTemplate; the element names passed to getRefPath and
 * getFullLabeledInputName tie the rendered ids to the widgets the action methods look up.
 */
public class BackupCronExprDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The child constructors pass no action controller and take their template name from the caller.
   */
  public BackupCronExprDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupCronExprDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupCronExprDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BackupCronExprDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors fix the template name to "BackupCronExprDialog" and have neither a
   * controller nor a parent.
   */
  public BackupCronExprDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupCronExprDialog", templateParameters);
  }

  public BackupCronExprDialog_HtmlTemplateComponent() {
    super(null, null, "BackupCronExprDialog");
  }

  @Override
  protected void initEventHandlers() {
    // Event paths are built from this component's path, so each handler fires only for events
    // addressed to this instance.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg2")) {
      @Override
      public void handle() {
        // The client supplies the save callback as the "__param__onSave" event parameter; it may
        // be absent, and save2 allows for a null callback.
        BackupCronExprDialog_HtmlTemplateComponent.this.showDlg2(((_FunctionTypes._void_P0_E0)ControllerOperations.getEventParameter("__param__onSave", _FunctionTypes._void_P0_E0.class)));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save2")) {
      @Override
      public void handle() {
        BackupCronExprDialog_HtmlTemplateComponent.this.save2();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel2")) {
      @Override
      public void handle() {
        BackupCronExprDialog_HtmlTemplateComponent.this.cancel2();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // All three action methods read this executor; when it already owns the thread's session they
    // run inside that session instead of opening a new one.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div carries the "backupCronExprDlg" reference and id that showDlg2, save2 and
    // cancel2 resolve with getWidget to toggle visibility.
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupCronExprDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the fully labeled element name, so the id is scoped to this component's
    // path; HtmlStringUtil.html escapes it for the attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupCronExprDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 350px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty anchor gives the dialog an element that can take keyboard focus; it has no handler
    // in this class.
    builderContext.append("<a");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");

    builderContext.append(" cn=\"");
    // The close anchor gets its own reference; nothing in this class routes it to cancel2.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupCronExprDlgClose"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupCronExprDlgClose"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Backup cron expression</div>");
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
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input's name is the labeled input name, which save2 later reads back through
    // getLabeledInputValue on the "cronExpression" widget.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
    builderContext.append("\"");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cronExpression"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The initial value is the entity's stored "cronExpression", or null when unset, wrapped in an
    // InputValue and registered under the same input name so the posted value can be matched to
    // this field.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "cronExpression", String.class, null)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("see <a");
    builderContext.append(" href=\"");
    // The help link text is fixed; only the href passes through HTML escaping.
    builderContext.append(HtmlStringUtil.html("http://quartz.sourceforge.net/javadoc/org/quartz/CronTrigger.html"));
    builderContext.append("\">quartz javadoc</a> for expression format");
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
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The Save and Cancel buttons expose references that the client side is expected to map to the
    // save2 and cancel2 events.
    builderContext.append("<button");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupCronExprOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupCronExprOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupCronExprCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupCronExprCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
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
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Shows the dialog and remembers onSave for the next save2 on this same component instance;
   * calling save2 without a prior showDlg2 leaves the callback null.
   */
  public void showDlg2(final _FunctionTypes._void_P0_E0 onSave) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A new session is opened only when the thread has none or has one that is not the executor's;
    // otherwise the call joins the caller's transaction and leaves its lifecycle to the caller.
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

      // Template variables live on this component, so the callback survives until save2 as long as
      // the same instance is reused by getTemplateComponent.
      this.getTemplateVariables().put("onSave", onSave);
      // A visibility command is queued on the dialog widget's response rather than re-rendering
      // the markup.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("backupCronExprDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.<String>getParameterString("backupCronExprDlg")).getWidgetId(), true));
    } catch (Throwable ex) {
      // With its own session the executor reports the failure and DoNothingException ends the
      // event quietly; when joined to an outer session, the error is rethrown, wrapped if checked,
      // so the owner of that session sees it.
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
      // epilog runs in finally so a session this method opened is closed on success and failure
      // alike; a joined session is left untouched.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Persists the edited expression and applies it; the steps run in order write, commit,
   * reschedule, hide, callback, and a failure at any step skips the rest.
   */
  public void save2() {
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

      ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).setCronExpression(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.<String>getParameterString("cronExpression")).getWidgetId(), String.class), (Entity) getTemplateParameters().get("dbConfig"));
      // The intermediate commit writes the new expression before rescheduling, so rescheduleBackup
      // works on a committed value; the session stays open for the remaining steps.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).rescheduleBackup((Entity) getTemplateParameters().get("dbConfig"));
      // The dialog is hidden only after the commit and rescheduling succeeded; on failure it stays
      // visible.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("backupCronExprDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.<String>getParameterString("backupCronExprDlg")).getWidgetId(), false));
      // The callback is read back from the template variables set by showDlg2; a null value, for
      // example after a save without a preceding show, is skipped.
      _FunctionTypes._void_P0_E0 onSave = (_FunctionTypes._void_P0_E0) this.getTemplateVariables().get("onSave");
      if (onSave != null) {
        onSave.invoke();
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
   * Closes the dialog without saving, discarding any changes pending in the current session.
   */
  public void cancel2() {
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

      // intermediateAbort rolls back uncommitted changes in the session; since save2 commits as
      // soon as it writes, an earlier successful save is not undone here.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Unlike save2, cancel2 never reads the onSave callback, which stays in the template
      // variables until the next showDlg2 overwrites it.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("backupCronExprDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.<String>getParameterString("backupCronExprDlg")).getWidgetId(), false));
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
   * Inside a render with a current parent component, an existing child of the same template name
   * is reused, so its template variables such as onSave persist between renders; a new child is
   * created only when none exists. Without a current component, a standalone instance with the
   * default template name is built.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new BackupCronExprDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new BackupCronExprDialog_HtmlTemplateComponent();
    }
    // Parameters are replaced on every call, so a reused component always renders and saves
    // against the "dbConfig" entity passed in this time.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
