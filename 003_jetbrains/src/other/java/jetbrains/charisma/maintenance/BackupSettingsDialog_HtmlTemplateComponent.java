/*
 * Renders and drives a dialog for editing the database backup location and cron schedule held by
 * the entity passed in as the template parameter "dbConfig". A caller opens it through showDlg,
 * which stores an onSave callback in the template variables, re-renders the template, shows the
 * dialog and focuses the location field. While it is open, each valuechange of the location input
 * sends script that rewrites the realLocation note with the resolved absolute backup path. save
 * commits the pending edits, tells onSave whether the cron expression and the backup location
 * changed, then hides the dialog; cancel aborts the pending edits and hides it. The three public
 * methods share one transaction pattern: they join the executor's session when the current thread
 * already holds it, otherwise they open, start and close their own.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.installation.SystemPropertyResolver;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the BackupSettingsDialog template; the constructors differ only in which
 * of controller, parent, name and parameters they pass on to TemplateComponent, with null for the
 * others.
 */
public class BackupSettingsDialog_HtmlTemplateComponent extends TemplateComponent {

  public BackupSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BackupSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with the fixed template name "BackupSettingsDialog" and no controller or parent; the
   * no-argument form below is what getTemplateComponent builds when there is no current component.
   */
  public BackupSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupSettingsDialog", templateParameters);
  }

  public BackupSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "BackupSettingsDialog");
  }

  /**
   * Registers four handlers: one on the location widget's valuechange event, and three keyed by
   * the event paths methodCall_showDlg, methodCall_save and methodCall_cancel that forward to the
   * public methods of the same names.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("location").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Resolves property references in backupLocation with SystemPropertyResolver, then
        // File.getAbsolutePath resolves a relative result against the process working directory,
        // e.g. "backups" under /opt/app becomes /opt/app/backups. The value is read from
        // DatabaseBackupConfigImpl.getInstance(), not from the dbConfig template parameter.
        final String location = new File(SystemPropertyResolver.resolve((String)PrimitiveAssociationSemantics.get(DatabaseBackupConfigImpl.getInstance(), "backupLocation", String.class, null))).getAbsolutePath();
        // Sends a script that sets the text of the realLocation element; both the widget id and
        // the path go through stringLiteral, so quotes or backslashes in them cannot end the
        // JavaScript string early.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("realLocation").getWidgetId()));
          builderContext.append("\", [])).text(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(location));
          builderContext.append("\");");
          builderContext.appendNewLine();

          builderContext.appendNewLine();
        }
      }, false, BackupSettingsDialog_HtmlTemplateComponent.this)));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      public void handle() {
        // The callback arrives as the event parameter __param__onSave, typed as a two-argument
        // void function; showDlg stores it for save.
        showDlg(ControllerOperations.getEventParameter("__param__onSave", _FunctionTypes._void_P2_E0.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
  }

  /**
   * The executor created here supplies the session that showDlg, save and cancel either join or
   * open through prolog, start and epilog.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the dialog markup: a 400px panel with focus and close anchors, a title, the location
   * input with its resolved-path note, the cron input with a format hint, and Save and Cancel
   * buttons.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The root element id comes from ParameterUtil under "id", with the labeled name of
    // backupSettingsDlg as the second argument; the same id is set as the refresh element id.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupSettingsDlg"));
    builderContext.append("\"");
    // Every element with a cn reference path gets addTemplateParamAttributes right after it, so
    // each widget is emitted with the same template parameter attributes.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 400px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent in this method is matched by a decreaseIndent before the closing tag of
    // the same element, ten of each; adding an element means keeping them paired so the output
    // nesting stays aligned.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupSettingsDlgClose"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlgClose"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Static title text; it is not escaped because it holds no dynamic content.
    builderContext.append("<div class=\"jt-panel-title\">Database Backup Settings</div>");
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
    // The name attribute and the value lookup below both use the full labeled input name, so the
    // posted field maps back to this widget.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("location"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("location"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("location"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" style=\"width: 370px\"");
    builderContext.append(" type=\"text\" value=\"");
    // Registers the shown value as a BoundValue on dbConfig's backupLocation. Its populator writes
    // the posted string back into that property and records a field binding on the entity id,
    // which makes the edit a pending change on dbConfig that save detects with hasChanges and
    // cancel discards.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig")), "backupLocation", String.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> boundValue = bv;
        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig")), "backupLocation", boundValue.getParameterValue(String.class), String.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig")).getId(), "backupLocation"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("location")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("realLocation"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("realLocation"))));
    builderContext.append("\"");
    builderContext.append(" class=\"small-comment\"");
    builderContext.append(">");
    // Initial note text uses the same resolution as the valuechange handler, so the note reads the
    // same before and after such an event unless the stored location has changed.
    builderContext.append(HtmlStringUtil.html(new File(SystemPropertyResolver.resolve((String)PrimitiveAssociationSemantics.get(DatabaseBackupConfigImpl.getInstance(), "backupLocation", String.class, null))).getAbsolutePath()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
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
    // Unlike location, the cron field is a plain InputValue with no populator, so posting it
    // leaves the entity untouched; save reads the posted string itself and calls setCronExpression
    // only if it differs. The shown value comes from getOrCreateCronExpression on dbConfig.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((DatabaseBackupConfigImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig")), "DatabaseBackupConfig")).getOrCreateCronExpression(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig")))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"small-comment\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("see <a");
    builderContext.append(" href=\"");
    // Static help link on the cron expression format, escaped like the other attribute values.
    builderContext.append(HtmlStringUtil.html("http://www.quartz-scheduler.org/docs/tutorials/crontrigger.html"));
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
    // Save and Cancel are emitted with their own cn paths and ids, so script can address them as
    // separate widgets.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupCancel"))));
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

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog: remembers onSave for save, re-renders the whole template so the inputs show
   * the current dbConfig values, makes the dialog visible, and sends script focusing the location
   * input. onSave later receives (cronChanged, backupPathChanged) in that order.
   */
  public void showDlg(final _FunctionTypes._void_P2_E0<? super Boolean, ? super Boolean> onSave) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;

    // reuse the running session if the executor already owns it, otherwise open one
    tran = exec.getThreadSession();
    // useExec records ownership: only a call that opened the session runs start, handleException
    // and epilog; a joined session is left to the code that opened it.
    if(tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }

    try {
      if(useExec) {
        exec.start();
      }

      // save reads the callback back from this entry, so showDlg must run on this component before
      // save does.
      getTemplateVariables().put("onSave", onSave);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // Shows the dialog after the refresh has been queued, using the widget looked up through the
      // backupSettingsDlg parameter.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")).getWidgetId(), true));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // Focus followed by select highlights the existing path, so typing replaces it rather
          // than appending to it.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("location").getWidgetId()));
          builderContext.append("\", []).focus();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("location").getWidgetId()));
          builderContext.append("\", []).select();");
          builderContext.appendNewLine();

          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      }
      throw new RuntimeException(ex);
    } finally{
      // Runs on success and failure alike, but only closes a session this call opened.
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Applies the edits: updates the cron expression if the posted value differs, notes whether
   * backupLocation has pending changes, commits, calls onSave with both flags, and hides the
   * dialog.
   */
  public void save() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;

    tran = exec.getThreadSession();
    // Same join-or-open rule as showDlg.
    if(tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }

    try {
      if(useExec) {
        exec.start();
      }

      // Reads the posted cron string for the cronExpression widget's id as a String.
      final String newCronExpression = ((String)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), String.class));
      // ObjectUtils.equals treats two nulls as equal and a single null as different. E.g. stored
      // "0 0 3 * * ?" and posted "0 0 3 * * ?" give cronChanged false, while posted "0 0 4 * * ?"
      // gives true and leads to setCronExpression.
      final boolean cronChanged = !ObjectUtils.equals((((DatabaseBackupConfigImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("dbConfig")), "DatabaseBackupConfig"))).getOrCreateCronExpression(((Entity)getTemplateParameters().get("dbConfig"))), newCronExpression);
      if(cronChanged) {
        (((DatabaseBackupConfigImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("dbConfig")), "DatabaseBackupConfig"))).setCronExpression(newCronExpression, ((Entity)getTemplateParameters().get("dbConfig")));
      }
      // Taken before the commit below, which writes out the pending backupLocation change that
      // hasChanges looks for.
      final boolean backupPathChanged = EntityOperations.hasChanges(((TransientEntity)((Entity)getTemplateParameters().get("dbConfig"))), "backupLocation");
      // Commits the edits made to dbConfig, both the location set by the bound-value populator and
      // any cron set above, before onSave is invoked with cronChanged and backupPathChanged.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((_FunctionTypes._void_P2_E0)getTemplateVariables().get("onSave")).invoke(cronChanged, backupPathChanged);
      // Reached only when the commit and onSave both return normally; if either throws, control
      // goes to the catch and the dialog stays visible.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")).getWidgetId(), false));
    } catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      }
      throw new RuntimeException(ex);
    } finally{
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Closes without saving: intermediateAbort drops the pending session changes, including any
   * location written by the bound-value populator, then the dialog is hidden.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;

    tran = exec.getThreadSession();
    // Same join-or-open rule as showDlg.
    if(tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }

    try {
      if(useExec) {
        exec.start();
      }

      // The abort applies to the session current on this thread, whether it was joined or opened
      // just above.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("backupSettingsDlg")).getWidgetId(), false));
    } catch(Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw ((RuntimeException)ex);
      }
      throw new RuntimeException(ex);
    } finally{
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reuses the child previously built under templateName for the current component when one
   * exists, otherwise builds a new child attached to it; with no current component it builds a
   * root BackupSettingsDialog. Parameters are set on every call, so a reused component sees the
   * dbConfig passed this time.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if(currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new BackupSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new BackupSettingsDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
