/*
 * Renders the administration section that shows the database backup setup: location, rotation,
 * cron expression, archive format, free disk space, the users notified about backup failures, and
 * the existing backup files. It also handles the actions on that section. Before each render, the
 * before-render hook reloads the shared configuration entity and the backup file list into fields,
 * while onEnter loads the users with admin permission that addUser offers as choices. Both
 * renderTemplate and doBuildComponentTree create or reuse three named children: "bfl" (only when
 * backups exist), "SelectUserDialog" and "BackupSettingsDialog". The click handlers later look
 * those children up by the same names. Every action that changes state ends by queuing a refresh
 * of this component so the page shows the new values.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.BackupBean;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BackupSettings_HtmlTemplateComponent extends TemplateComponent {
  private boolean odd;
  /**
   * Backup configuration entity taken from the "databaseBackupConfig" bean before every render.
   * The click handlers, the settings dialog child and the markup all read or change this one
   * entity, so the handlers work on whatever the last render stored here.
   */
  private Entity dbConfig;
  /**
   * Backup files as returned by DatabaseBackupConfigImpl.getBackups at the last render. Whether
   * this is empty decides if the "bfl" child is built and whether the "no backups" text is shown
   * instead.
   */
  private Iterable<File> backupFiles;
  /**
   * Users holding Permission.ADMIN_APP, loaded in onEnter and handed to the select-user dialog as
   * the pool from which a notified user can be picked.
   */
  private Iterable<Entity> admins;

  /**
   * The constructors all forward to TemplateComponent and differ only in which of the action
   * controller and parent component are passed as null.
   */
  public BackupSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BackupSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name argument, the name is fixed to "BackupSettings".
   */
  public BackupSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupSettings", templateParameters);
  }

  public BackupSettings_HtmlTemplateComponent() {
    super(null, null, "BackupSettings");
  }

  /**
   * Registers the before-render hook plus four handlers. The widget names used here
   * ("unassignUser", "changeBackupSettings", "addUser") are the same names renderTemplate writes
   * into the cn attributes of the matching links.
   */
  protected void initEventHandlers() {
    // Runs before each render so dbConfig and backupFiles reflect the current database and disk,
    // not the state seen by an earlier request.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        BackupSettings_HtmlTemplateComponent.this.odd = true;
        // Looked up again on every render rather than cached across requests, so the component
        // always points at the bean's current entity.
        BackupSettings_HtmlTemplateComponent.this.dbConfig = (Entity) ServiceLocator.getBean("databaseBackupConfig");
        backupFiles = DatabaseBackupConfigImpl.getBackups();
      }
    };

    // Removes the clicked user from the "notifiedUsers" association. The user entity arrives as
    // parameter 0, which renderTemplate wrote into the link's p0 attribute via
    // typeConvertManager.toString(u).
    addEventHandler(new TemplateEventHandler(getWidget("unassignUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.removeToMany(BackupSettings_HtmlTemplateComponent.this.dbConfig, "notifiedUsers", (Entity) HtmlComponentUtil.getParameter(0, Entity.class));
        // Flushing the transient session before the refresh makes the removal persistent, so the
        // refreshed render reads the shortened association.
        DnqUtils.getCurrentTransientSession().flush();
        // Queues a refresh of this component; renderTemplate then runs again and redraws the
        // notified-users cell without the removed user.
        Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Permission check attached to this handler: returns whether the current resident user holds
      // Permission.ADMIN_APP.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }));

    // Puts the BackupSettingsDialog child (registered under that name during render and tree
    // build) into the response, then opens it. The callback it receives is given three flags
    // saying which settings were changed.
    addEventHandler(new TemplateEventHandler(getWidget("changeBackupSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((BackupSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog")), HtmlTemplate.load(((BackupSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog"))));
        ((BackupSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog")).showDlg(new _FunctionTypes._void_P3_E0<Boolean, Boolean, Boolean>() {
          // Each flag is handled independently. For example, flags (false, false, true) run only
          // the archive-format branch: the new format is logged and pushed to the backupBean, and
          // the cron schedule and path stay untouched.
          public void invoke(Boolean cronChanged, Boolean backupPathChanged, Boolean formatChanged) {
            // The new backup directory is pushed to the backupBean only when isYoutrackHosted
            // returns false and the path flag is set. When hosted, a path change is neither logged
            // nor applied here.
            if (!ConfigurationUtil.isYoutrackHosted() && backupPathChanged) {
              // The absolute path is read back from dbConfig after the dialog saved it, so the log
              // and the bean get the stored value rather than the raw input.
              String backupLocation = ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(BackupSettings_HtmlTemplateComponent.this.dbConfig, "DatabaseBackupConfig")).getBackupDirectoryAbsolutePath(BackupSettings_HtmlTemplateComponent.this.dbConfig);
              SecurityLog.info("Backup path changed to: " + backupLocation);
              ((BackupBean) ServiceLocator.getBean("backupBean")).setBackupPath(backupLocation);
            }
            // A changed cron expression is logged and the backup job is rescheduled from dbConfig,
            // so the new expression takes effect without waiting for anything else.
            if (cronChanged) {
              SecurityLog.info("Backup cron expression changed to: " + ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(BackupSettings_HtmlTemplateComponent.this.dbConfig, "DatabaseBackupConfig")).getOrCreateCronExpression(BackupSettings_HtmlTemplateComponent.this.dbConfig));
              ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(BackupSettings_HtmlTemplateComponent.this.dbConfig, "DatabaseBackupConfig")).rescheduleBackup(BackupSettings_HtmlTemplateComponent.this.dbConfig);
            }
            // The "zipArhive" boolean stored on dbConfig is copied into the backupBean's zip
            // setting. This keeps the bean in step with the format shown in the table.
            if (formatChanged) {
              SecurityLog.info("Backup archive format changed to: " + ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(BackupSettings_HtmlTemplateComponent.this.dbConfig, "DatabaseBackupConfig")).getArchiveFormat(BackupSettings_HtmlTemplateComponent.this.dbConfig));
              ((BackupBean) ServiceLocator.getBean("backupBean")).setBackupToZip((Boolean) PrimitiveAssociationSemantics.get(BackupSettings_HtmlTemplateComponent.this.dbConfig, "zipArhive", Boolean.class, null));
            }
            // Refresh runs whatever the flags were, so the summary table is redrawn even when
            // nothing changed.
            Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
          }
        });
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Same ADMIN_APP check as for unassignUser, guarding the settings dialog.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }));

    // Delegates to addUser, which opens the user picker and adds the chosen user.
    addEventHandler(new TemplateEventHandler(getWidget("addUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BackupSettings_HtmlTemplateComponent.this.addUser();
      }
    }));

    // Handles the "methodCall_deleteBackup" event by reading its "__param__name" string parameter
    // and passing it to deleteBackup as the file name.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_deleteBackup")) {
      public void handle() {
        deleteBackup((String) ControllerOperations.getEventParameter("__param__name", String.class));
      }
    });

  }


  protected void onEnter() {
    // The null second argument is passed through to getUsersWithPermission unchanged. The
    // resulting sequence stays in admins until the next onEnter.
    admins = UserImpl.getUsersWithPermission(Permission.ADMIN_APP, null);
  }

  /**
   * Writes this component's markup: a wrapper div, a two-column settings/notified-users table, a
   * backup-now link, disk space, the backup list or a "none found" note, and the two dialogs. It
   * reads dbConfig and backupFiles, so it depends on the before-render hook having run.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettings")});
    // The wrapper's id, built from the "backupSettings" labeled name, is registered as the refresh
    // element. HtmlTemplate.refresh(this) in the handlers therefore targets this div.
    this.setRefreshElementId(id);

    // When tryRenderHidden reports it has handled the output, nothing else is written and no
    // children are built during this call.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same arguments as the id computed above, so the div's id attribute matches
    // the refresh element id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettings")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"table__action-before_row\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.{0}_You_can_{1}_with_root_administrative_privileges_who_will_be_notified_about_backup_failures", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeBackupSettings"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeBackupSettings")})));
            builderContext.append("\"");
            // The javascript:void(0) href keeps the browser from navigating. The action is bound
            // through the cn ref path written above instead.
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Change_backup_settings", builderContext, new Object[]{});
            builderContext.append("</a>");
          }
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUser"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUser")})));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.add_a_user", builderContext, new Object[]{});
            builderContext.append("</a>");
          }
        }
      }});
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Two-column table, split 60/40: the left column lists the backup settings and the right
      // column lists the users notified about failures.
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<col width=\"60%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"40%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<th>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Backup_settings", builderContext, new Object[]{});
          builderContext.append("</th>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<th>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Notify_about_backup_failures", builderContext, new Object[]{});
          builderContext.append("</th>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Backup_location_{0}", builderContext, new Object[]{HtmlStringUtil.html(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbConfig, "DatabaseBackupConfig")).getBackupDirectoryAbsolutePath(dbConfig))});
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Rotation_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                {
                  // A count above zero shows the number, e.g. backupCountToKeep = 5 gives "Last 5
                  // backup files are kept". Zero or a negative value shows that rotation is off.
                  if ((Integer) PrimitiveAssociationSemantics.get(dbConfig, "backupCountToKeep", Integer.class, null) > 0) {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Last_{0}_backup_files_are_kept", builderContext, new Object[]{PrimitiveAssociationSemantics.get(dbConfig, "backupCountToKeep", Integer.class, null)});
                  } else {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Backup_files_rotation_is_off", builderContext, new Object[]{});
                  }
                }
              }
            }});
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Cron_expression_{0}", builderContext, new Object[]{HtmlStringUtil.html(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbConfig, "DatabaseBackupConfig")).getOrCreateCronExpression(dbConfig))});
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Archive_format_{0}", builderContext, new Object[]{HtmlStringUtil.html(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbConfig, "DatabaseBackupConfig")).getArchiveFormat(dbConfig))});
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            // With no notified users, the cell shows the localized "Nobody" text. Otherwise it
            // writes one div per user in the association's iteration order.
            if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(dbConfig, "notifiedUsers")))) {
              for (final Entity u : AssociationSemantics.getToMany(dbConfig, "notifiedUsers")) {
                builderContext.appendIndent();
                builderContext.append("<div");
                builderContext.append(">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.{0}_{1}_{2}", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    {
                      builderContext.append("<a");
                      builderContext.append(" href=\"");
                      // Profile link to the "User" template with a userLogin query parameter. If
                      // the login property is absent, the default "<no user>" is used both here
                      // and in the link text.
                      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
                      builderContext.append("\">");
                      builderContext.append(HtmlStringUtil.html(new _FunctionTypes._return_P0_E0<String>() {
                        public String invoke() {
                          return (String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>");
                        }
                      }.invoke()));
                      builderContext.append("</a>");
                    }
                  }
                }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    {
                      builderContext.append("<a");
                      builderContext.append(" cn=\"");
                      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unassignUser"));
                      builderContext.append("\"");
                      // The p0 attribute carries the user entity as converted by
                      // typeConvertManager; the unassignUser handler reads it back as parameter 0
                      // of type Entity.
                      builderContext.append(" p0=\"");
                      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
                      builderContext.append("\"");
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      builderContext.append(" id=\"");
                      // Passing u to checkId gives each remove link its own id. With two notified
                      // users, both anchors use the "unassignUser" ref path but get different ids.
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unassignUser"), u})));
                      builderContext.append("\"");
                      builderContext.append(" href=\"javascript:void(0)\">");
                      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Remove", builderContext, new Object[]{});
                      builderContext.append("</a>");
                    }
                  }
                }});
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            } else {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Nobody", builderContext, new Object[]{});
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Link for the "backupNow" widget, placed after the table with the table__action-after
      // class.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupNow"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupNow")})));
      builderContext.append("\"");
      builderContext.append(" class=\"table__action-after\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Backup_database_now", builderContext, new Object[]{});
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"table__action-before\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.Available_disk_space_{0}", builderContext, new Object[]{HtmlStringUtil.html(MaintenanceUtil.formatDiskSpace(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(dbConfig, "DatabaseBackupConfig")).getAvailableBytes(dbConfig)))});
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // With an empty backup list, only a "No database backups found" paragraph is written and no
      // "bfl" child is created. doBuildComponentTree makes the same test, so the built tree and
      // the markup agree.
      if (Sequence.fromIterable(((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupFiles).isEmpty()) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BackupSettings.No_database_backups_found", builderContext, new Object[]{});
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        {
          {
            // The "bfl" child gets the current backupFiles as its parameter. A child kept from the
            // previous build is reused with new parameters; otherwise a new one is created under
            // this component.
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("backupFiles", ((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupFiles);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "bfl";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // Without a current component, the child is created with no parent or controller and
              // is not registered anywhere.
              childTemplateComponent = new BackupFileList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            // The ref name and the registration below let deleteBackup find this child via
            // getChildrenTemplateComponents(this).get("bfl").
            childTemplateComponent.setRefName("bfl");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }
      }
      {
        // The SelectUserDialog child takes no parameters. Registering it under "SelectUserDialog"
        // is what lets addUser look it up and open it.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = "SelectUserDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("SelectUserDialog");
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        // The settings dialog is given the same dbConfig entity shown in the table, so whatever it
        // saves is exactly what the changeBackupSettings callback reads back.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("dbConfig", dbConfig);
        TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent4 != null) {
          String childTemplateName = "BackupSettingsDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new BackupSettingsDialog_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new BackupSettingsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // Registered as "BackupSettingsDialog", the name the changeBackupSettings handler uses to
        // load and open it.
        childTemplateComponent.setRefName("BackupSettingsDialog");
        TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent5 != null) {
          currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes the wrapper div opened at the start, after the indentation level is restored.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children as renderTemplate without writing markup. It uses the same
   * names and the same empty-list test, so handlers can find the children by name even before a
   * render has attached them.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!Sequence.fromIterable(((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupFiles).isEmpty()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("backupFiles", ((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupFiles);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "bfl";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration under the template name, as in renderTemplate, keeps the name lookups in
          // the handlers and deleteBackup working.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Detached fallback: without a current component, the single-argument constructor is
          // used, which fixes the child's template name itself.
          childTemplateComponent = new BackupFileList_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so the child builds its own subtree in the same way.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectUserDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The settings dialog receives dbConfig during tree build too, so both paths hand it the
      // same entity.
      childTemplateParameters.put("dbConfig", dbConfig);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BackupSettingsDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BackupSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new BackupSettingsDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Opens the SelectUserDialog child with admins as the candidate list. The callback receives the
   * chosen entity, adds it to the notified users, and refreshes.
   */
  public void addUser() {
    ((SelectUserDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("SelectUserDialog")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity u) {
        // A null entity leaves the association unchanged and skips both the flush and the refresh.
        if (!EntityOperations.equals(u, null)) {
          // The chosen user is added to the "notifiedUsers" association on dbConfig and flushed,
          // so the refreshed render lists them.
          DirectedAssociationSemantics.createToMany(BackupSettings_HtmlTemplateComponent.this.dbConfig, "notifiedUsers", u);
          DnqUtils.getCurrentTransientSession().flush();
          Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
        }
      }
    }, admins);
  }

  /**
   * Deletes a backup file by name. On success it shows an info message, gives the "bfl" child a
   * freshly read file list and refreshes. On failure it shows only an error message naming the
   * file.
   */
  public void deleteBackup(String name) {
    if (DatabaseBackupConfigImpl.deleteBackup(name)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BackupSettings_TemplateController.Successfully_deleted_backup_file_{0}", new Object[]{name})));
      ((BackupFileList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bfl")).getTemplateParameters().put("backupFiles", DatabaseBackupConfigImpl.getBackups());
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } else {
      // On failure nothing is refreshed, so the list still shows the file that could not be
      // deleted.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BackupSettings_TemplateController.Can_t_delete_backup_file_{0}", new Object[]{name})));
    }
  }

}
