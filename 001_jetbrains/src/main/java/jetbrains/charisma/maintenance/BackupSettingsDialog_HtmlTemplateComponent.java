/*
 * Renders and drives a modal dialog that edits a database backup configuration entity passed in
 * the template parameters under "dbConfig": the backup location, the number of backup files to
 * keep, a Quartz cron schedule and a choice between zip and tar.gz archives. showDlg stores a
 * completion callback, re-renders the markup from the entity's current values, makes the dialog
 * visible and focuses the location field. Client events reach save(), which validates the cron
 * text, writes the fields back to the entity, flushes the current transient session and reports
 * through the callback which settings changed, or cancel(), which only hides the dialog. The
 * widget names written during rendering (location, lastNBackups, cronExpression, zipArchive,
 * backupSettingsDlg) are the same keys save() and showDlg use to look widgets up, so renaming one
 * side means renaming the other.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Date;
import java.util.Map;

import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.smartui.highlight.FormField;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.quartz.CronExpression;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Overrides the TemplateComponent hooks for event registration and rendering; the no-argument and
 * map-only constructors bind to the template name "BackupSettingsDialog", and the others take the
 * name from the caller.
 */
public class BackupSettingsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback supplied by showDlg and invoked by save() with three flags in this order: cron
   * expression changed, backup location changed, archive format changed. It is null until showDlg
   * runs, so save() depends on showDlg having been called first on the same instance.
   */
  private _FunctionTypes._void_P3_E0<? super java.lang.Boolean, ? super java.lang.Boolean, ? super java.lang.Boolean> onSave;

  /**
   * Constructors that omit an action controller or a parent pass null for it to the superclass.
   */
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
   * Creates a top-level instance with no controller or parent, using the fixed template name and
   * the given parameters, which are expected to include the "dbConfig" entity.
   */
  public BackupSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupSettingsDialog", templateParameters);
  }

  public BackupSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "BackupSettingsDialog");
  }

  /**
   * Maps the event paths "methodCall_save" and "methodCall_cancel" under this component to save()
   * and cancel(), so a client event on either path runs the matching method on this instance.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        BackupSettingsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        BackupSettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Emits the whole dialog markup into tb from the "dbConfig" entity; every interactive element
   * gets a cn ref path and an id derived from its label so widgets can be found again by name in
   * showDlg and save().
   */
  protected void renderTemplate(Map<String, Object> glob, TBuilderContext tb) {
    // The root id comes from an "id" parameter when one is given, otherwise from the full labeled
    // input name of "backupSettingsDlg"; registering it as the refresh element lets
    // HtmlTemplate.refresh replace exactly this element.
    String id = ParameterUtil.getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled rendering, nothing else is written for this
    // pass.
    if (tryRenderHidden(glob, tb, id)) {
      return;
    }
    tb.appendIndent();
    tb.append("<div");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("backupSettingsDlg"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlg"))));
    tb.append("\"");
    // The panel's class list mixes fixed names with an inline class id looked up from
    // InlineClassIdMap by key.
    tb.append(" class=\"jt-panel ");
    tb.append(InlineClassIdMap.getInstance().getId("BackupSettingsDialog_mop64r_b1a0a0"));
    tb.append(" jt-dialog\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    // Tool strip holding an empty focus anchor and the close anchor; both use javascript:void(0)
    // so a click does not navigate.
    tb.append("<div class=\"jt-tools\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<a");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("getFocus"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    tb.append("\"");
    tb.append(" class=\"jt-dialod-focus\"");
    tb.append(" href=\"javascript:void(0)\"></a>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<a");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("backupSettingsDlgClose"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("backupSettingsDlgClose"))));
    tb.append("\"");
    tb.append(" class=\"jt-dialog-close\"");
    tb.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    // Title text is written straight into tb by the localizer rather than returned as a string.
    tb.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.Database_Backup_Settings", tb);
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-bl-wrapper\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<label");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("locationLabel"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("locationLabel"))));
    tb.append("\"");
    tb.append(" for=\"");
    // The label's for attribute uses the same "id"-parameter-or-default rule as the input's id, so
    // the two stay linked when an explicit id is passed.
    tb.append(ParameterUtil.getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("location")));
    tb.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.Backup_Location", tb);
    tb.append("</label>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<input");
    tb.append(" name=\"");
    // The name attribute comes from getParameterStringWithPostDirect on the input's full labeled
    // name, and is HTML-escaped like the other attribute values.
    tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(tb.getCurrentTemplateComponent().getFullLabeledInputName("location"))));
    tb.append("\"");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("location"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("location"))));
    tb.append("\"");
    tb.append(" class=\"jt-input ");
    tb.append(InlineClassIdMap.getInstance().getId("BackupSettingsDialog_mop64r_b1a0b0a0a0a0a0c0a0"));
    tb.append("\"");
    tb.append(" type=\"text\" value=\"");
    // The shown value is the entity's backupLocation string, registered with the component
    // together with any posted value for this input name, then HTML-escaped.
    tb.append(HtmlStringUtil.html(tb.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "backupLocation", String.class, null)), ParameterUtil.getParameterStringWithPost(tb.getCurrentTemplateComponent().getFullLabeledInputName("location"), true), false)));
    tb.append("\"/>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-fieldset-descr\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("realLocation"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("realLocation"))));
    tb.append("\"");
    tb.append(">");
    // Read-only line under the location field showing the absolute backup directory path that
    // DatabaseBackupConfigImpl computes for this entity; it is plain text, not an input, and only
    // changes when the dialog is rendered again.
    tb.append(HtmlStringUtil.html(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).getBackupDirectoryAbsolutePath((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"))));
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-fieldset-pair\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<label");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("lastNBackupsLabel"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("lastNBackupsLabel"))));
    tb.append("\"");
    tb.append(" for=\"");
    // Same for-attribute rule as the location label, tied to the lastNBackups input.
    tb.append(ParameterUtil.getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("lastNBackups")));
    tb.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.Backup_files_to_keep", tb);
    tb.append("</label>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<input");
    tb.append(" name=\"");
    tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(tb.getCurrentTemplateComponent().getFullLabeledInputName("lastNBackups"))));
    tb.append("\"");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("lastNBackups"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("lastNBackups"))));
    tb.append("\"");
    tb.append(" class=\"jt-input\"");
    tb.append(" type=\"text\" value=\"");
    // backupCountToKeep is read as an Integer and turned into text with String.valueOf, so an
    // unset value renders as the text "null" rather than an empty field.
    tb.append(HtmlStringUtil.html(tb.getCurrentTemplateComponent().registerInputValue(new InputValue(String.valueOf(PrimitiveAssociationSemantics.get((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "backupCountToKeep", Integer.class, null))), ParameterUtil.getParameterStringWithPost(tb.getCurrentTemplateComponent().getFullLabeledInputName("lastNBackups"), true), false)));
    tb.append("\"/>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-fieldset-descr\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.Set_positive_integer_value_to_keep_that_count_of_backup_files_0_-_to_turn_rotation_off", tb);
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-fieldset-pair\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<label");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("cronExpressionLabel"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("cronExpressionLabel"))));
    tb.append("\"");
    tb.append(" for=\"");
    tb.append(ParameterUtil.getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression")));
    tb.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.Cron_Expression", tb);
    tb.append("</label>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<input");
    tb.append(" name=\"");
    tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(tb.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
    tb.append("\"");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("cronExpression"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
    tb.append("\"");
    tb.append(" class=\"jt-input\"");
    tb.append(" type=\"text\" value=\"");
    // The cron field is filled from getOrCreateCronExpression on the persistent class, the same
    // call save() uses to decide whether the expression changed.
    tb.append(HtmlStringUtil.html(tb.getCurrentTemplateComponent().registerInputValue(new InputValue(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).getOrCreateCronExpression((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"))), ParameterUtil.getParameterStringWithPost(tb.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"), true), false)));
    tb.append("\"/>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.see_{0}_for_expression_format", tb, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext linkTb) {
        linkTb.append("<a");
        linkTb.append(" href=\"");
        linkTb.append(HtmlStringUtil.html("http://www.quartz-scheduler.org/docs/tutorials/crontrigger.html"));
        linkTb.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.quartz_javadoc", linkTb);
        linkTb.append("</a>");
      }
    });
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"");
    // Wrapper for the two archive-type radio buttons, styled through another inline class id.
    tb.append(InlineClassIdMap.getInstance().getId("BackupSettingsDialog_mop64r_a0d0a0a0c0a0"));
    tb.append("\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<input");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("tarGzArchive"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("tarGzArchive"))));
    tb.append("\"");
    tb.append(" name=\"");
    // Both radios share the name "archiveType", so the browser keeps at most one of them checked.
    tb.append(HtmlStringUtil.html("archiveType"));
    tb.append("\"");
    tb.append(" class=\"jt-input\"");
    tb.append(" type=\"radio\"");
    // The tar.gz radio is checked from the negation of the entity's zipArhive flag, making it the
    // complement of the zip radio below.
    if (InputUtil.toBoolean(tb.getCurrentTemplateComponent().registerInputValue(new InputValue(!(Boolean) PrimitiveAssociationSemantics.get((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "zipArhive", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(tb.getCurrentTemplateComponent().getFullLabeledInputName("tarGzArchive"), true), false))) {
      tb.append(" checked=\"checked\"");
    }
    tb.append("/>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<label");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("tarGzArchiveLabel"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("tarGzArchiveLabel"))));
    tb.append("\"");
    tb.append(" for=\"");
    tb.append(ParameterUtil.getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("tarGzArchive")));
    tb.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.Create_tar_gz_archive", tb);
    tb.append("</label>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<input");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("zipArchive"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("zipArchive"))));
    tb.append("\"");
    tb.append(" name=\"");
    tb.append(HtmlStringUtil.html("archiveType"));
    tb.append("\"");
    tb.append(" class=\"jt-input\"");
    tb.append(" type=\"radio\"");
    // The zip radio is checked from zipArhive directly; save() reads only this radio and treats
    // false as tar.gz.
    if (InputUtil.toBoolean(tb.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("dbConfig"), "zipArhive", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(tb.getCurrentTemplateComponent().getFullLabeledInputName("zipArchive"), true), false))) {
      tb.append(" checked=\"checked\"");
    }
    tb.append("/>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<label");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("zipArchiveLabel"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("zipArchiveLabel"))));
    tb.append("\"");
    tb.append(" for=\"");
    tb.append(ParameterUtil.getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("zipArchive")));
    tb.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettingsDialog.Create_zip_archive", tb);
    tb.append("</label>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    // Writes an indented empty line before closing the center and wrapper blocks.
    tb.append("");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    // Right-aligned footer with the Save and Cancel buttons; their labels come from the shared
    // General.Save and General.Cancel keys and are HTML-escaped.
    tb.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div");
    tb.append(" class=\"jt-panel\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div class=\"jt-panel-content\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    // Primary button, marked with the blue ring-btn style class and carrying the backupOk ref
    // path.
    tb.append("<button");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("backupOk"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("backupOk"))));
    tb.append("\"");
    tb.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    tb.append(">");
    tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    tb.append("</button>");
    tb.appendNewLine();
    tb.appendIndent();
    // Secondary button carrying the backupCancel ref path.
    tb.append("<button");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("backupCancel"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("backupCancel"))));
    tb.append("\"");
    tb.append(" class=\"jt-button ring-btn\"");
    tb.append(">");
    tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    tb.append("</button>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
  }

  /**
   * Opens the dialog and remembers onSave for the next save(); calling it again replaces the
   * stored callback.
   */
  public void showDlg(_FunctionTypes._void_P3_E0<? super java.lang.Boolean, ? super java.lang.Boolean, ? super java.lang.Boolean> onSave) {
    this.onSave = onSave;
    // The refresh comes before the visibility command, so the dialog is shown with markup rebuilt
    // from the entity's current values rather than from an earlier render.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // Looks up the root dialog widget by the "backupSettingsDlg" name and queues a command that
    // makes it visible.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible((this.getWidget(ParameterUtil.getParameterString("backupSettingsDlg"))).getWidgetId(), true));
    // Queues a JavaScript eval response, built in scriptTb, that finds the location input by
    // widget id and calls focus() then select(), so typing replaces the current path.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext scriptTb) {
        scriptTb.appendIndent();
        scriptTb.appendIndent();
        scriptTb.append("cr.findGlobal(\"");
        // The widget id is wrapped with JsStringUtil.stringLiteral before being placed inside the
        // JavaScript quotes.
        scriptTb.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(scriptTb.getCurrentTemplateComponent(), "location"))));
        scriptTb.append("\", []).focus();");
        scriptTb.appendNewLine();
        scriptTb.appendIndent();
        scriptTb.append("cr.findGlobal(\"");
        scriptTb.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(scriptTb.getCurrentTemplateComponent(), "location"))));
        scriptTb.append("\", []).select();");
        scriptTb.appendNewLine();
        scriptTb.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Applies the form to the entity. The location and count are written first; an invalid or
   * never-firing cron expression then makes the method return after only highlighting the cron
   * field, with no flush, no callback and the dialog left open. Otherwise it updates the cron
   * expression and archive flag, flushes, calls onSave and hides the dialog.
   */
  public void save() {
    // The posted location text is copied into backupLocation without further checks here.
    PrimitiveAssociationSemantics.set((Entity) this.getTemplateParameters().get("dbConfig"), "backupLocation", ControllerOperations.getLabeledInputValue((this.getWidget(ParameterUtil.getParameterString("location"))).getWidgetId(), String.class), String.class);
    // The count text is converted with FormField.toInt before being stored as an Integer.
    PrimitiveAssociationSemantics.set((Entity) this.getTemplateParameters().get("dbConfig"), "backupCountToKeep", FormField.toInt(ControllerOperations.getLabeledInputValue((this.getWidget(ParameterUtil.getParameterString("lastNBackups"))).getWidgetId(), String.class)), Integer.class);
    // The raw cron text is kept in newCronExpression because it is both parsed here and stored
    // later.
    String newCronExpression = ControllerOperations.getLabeledInputValue((this.getWidget(ParameterUtil.getParameterString("cronExpression"))).getWidgetId(), String.class);
    try {
      // Parsing with Quartz CronExpression throws on malformed text; that case is handled by the
      // catch below.
      CronExpression cr = new CronExpression(newCronExpression);
      // A null next fire time after the epoch means Quartz finds no time at all at which the
      // expression matches, so the schedule would never run.
      if (cr.getNextValidTimeAfter(new Date(0)) == null) {
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.highlight((this.getWidget(ParameterUtil.getParameterString("cronExpression"))).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BackupSettingsDialog_TemplateController.Cron_job_will_never_run_based_on_provided_expression")));
        return;
      }
    } catch (Exception e) {
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.highlight((this.getWidget(ParameterUtil.getParameterString("cronExpression"))).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BackupSettingsDialog_TemplateController.Incorrect_cron_expression_{0}", e.getMessage())));
      return;
    }
    // Compares the stored expression from getOrCreateCronExpression with the new text through
    // notEqual, so identical text yields false and no setCronExpression call.
    boolean cronChanged = BackupSettingsDialog_HtmlTemplateComponent.notEqual(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).getOrCreateCronExpression((Entity) this.getTemplateParameters().get("dbConfig")), newCronExpression);
    // setCronExpression is called only when the text differs, which keeps the cronChanged flag and
    // the stored value consistent.
    if (cronChanged) {
      ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("dbConfig"), "DatabaseBackupConfig")).setCronExpression(newCronExpression, (Entity) this.getTemplateParameters().get("dbConfig"));
    }
    // hasChanges reports whether backupLocation differs from its persisted value in the current
    // transient session; it must run before the flush below, which persists the change.
    boolean backupPathChanged = EntityOperations.hasChanges((TransientEntity) (Entity) this.getTemplateParameters().get("dbConfig"), "backupLocation");
    // Only the zip radio is read; false means the tar.gz option was chosen.
    boolean zipArchive = ControllerOperations.getLabeledInputValue((this.getWidget(ParameterUtil.getParameterString("zipArchive"))).getWidgetId(), Boolean.class);
    // The stored flag is read before it is overwritten on the next line; reversing these two lines
    // would always give false. Example: stored true and zip radio false gives formatChanged true.
    boolean formatChanged = (Boolean) PrimitiveAssociationSemantics.get((Entity) this.getTemplateParameters().get("dbConfig"), "zipArhive", Boolean.class, null) != zipArchive;
    // zipArhive is written last, after all three change checks have been computed.
    PrimitiveAssociationSemantics.set((Entity) this.getTemplateParameters().get("dbConfig"), "zipArhive", zipArchive, Boolean.class);
    // Flushes the current transient session so every field set above is persisted before the
    // callback runs.
    DnqUtils.getCurrentTransientSession().flush();
    // Reports the three change flags to the callback stored by showDlg; a null onSave here means
    // showDlg was never called on this instance.
    onSave.invoke(cronChanged, backupPathChanged, formatChanged);
    // Hides the dialog only after the flush and the callback have completed.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible((this.getWidget(ParameterUtil.getParameterString("backupSettingsDlg"))).getWidgetId(), false));
  }

  /**
   * Hides the dialog without touching the entity or calling onSave.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("backupSettingsDlg")), HtmlDialog.setVisible((this.getWidget(ParameterUtil.getParameterString("backupSettingsDlg"))).getWidgetId(), false));
  }

  /**
   * Null-tolerant inequality: two nulls give false, a null and a non-null give true, and otherwise
   * a.equals(b) decides. Example: "0 0 3 * * ?" against the same text gives false.
   */
  private static boolean notEqual(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
