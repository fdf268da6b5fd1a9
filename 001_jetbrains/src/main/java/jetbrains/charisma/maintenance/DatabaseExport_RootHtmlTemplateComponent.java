/*
 * Renders and drives the database export panel, which shows one of four things: a progress child
 * while a backup runs, the error from the last finished backup, a link to create the first export
 * file, or an update link with a BackupFileList child listing existing files. State lives in three
 * fields that onEnter sets and the event handlers update. Both renderTemplate and
 * doBuildComponentTree branch on that state in the same way, so the HTML and the child component
 * tree agree. A hidden ticker calls refreshContent, which polls the backup bean and either
 * refreshes only the progress child or prunes old backups and refreshes the whole panel. Create,
 * update and delete clicks go to createBackup and deleteBackup, which answer with messages and
 * refreshes through Widget.addCommandResponseSafe.
 */
package jetbrains.charisma.maintenance;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.main.AsyncBackupBean;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.BackupBean;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DatabaseExport_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * True while the backup bean reports a start tick count above zero. It is set in onEnter and
   * refreshContent, and createBackup forces it to true right after starting the async backup. It
   * decides whether the progress child or the file controls are shown.
   */
  private boolean backupInProgress;
  /**
   * Backup configuration entity, looked up from the service locator on each onEnter.
   */
  private Entity dbBackupConfig;
  /**
   * Error from a backup that was running at the previous poll, or null if there was none. onEnter
   * clears it, and so does any refreshContent that starts with no backup in progress.
   */
  private Throwable backupException;

  /**
   * The constructors differ only in whether an action controller and a parent component are given;
   * absent links are passed as null, and the ones without a name use "DatabaseExport".
   */
  public DatabaseExport_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DatabaseExport_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DatabaseExport_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DatabaseExport_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DatabaseExport_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DatabaseExport", templateParameters);
  }

  public DatabaseExport_RootHtmlTemplateComponent() {
    super(null, null, "DatabaseExport");
  }

  /**
   * Maps widget events to methods: each tick of the hidden myTicker span polls the backup state,
   * and the create and update links both start the same createBackup.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("myTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshContent();
      }
    }

    ));
    addEventHandler(new TemplateEventHandler(getWidget("createDatabaseBackup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        createBackup();
      }
    }

    ));
    addEventHandler(new TemplateEventHandler(getWidget("updateDatabaseBackup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        createBackup();
      }
    }

    ));
    // Handles the deleteBackup method-call event; the file name arrives as the "__param__name"
    // event parameter, converted to String.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteBackup")) {
      @Override
      public void handle() {
        deleteBackup((String) ControllerOperations.getEventParameter("__param__name", String.class));
      }
    }

    );
  }

  /**
   * Puts the localized page title into the layout map, with the application name HTML-escaped
   * before it is inserted as argument {0}.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseExport.Database_Export_|_{0}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access needs both the ADMIN_APP permission for the current user and a true result from the
    // ConfigurationUtil hosting check; failing either denies the page. The cast assumes the
    // current resident resolves to a UserImpl.
    final UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");
    return user.hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) && ConfigurationUtil.isYoutrackHosted();
  }

  @Override
  protected void onEnter() {
    // Resets per-visit state: the progress flag comes from the backup bean, and any error kept
    // from an earlier visit is dropped so it is not shown again.
    final BackupBean backupBean = (BackupBean) ServiceLocator.getBean("backupBean");
    backupInProgress = backupBean.getBackupStartTicks() > 0;
    backupException = null;
    dbBackupConfig = (Entity) ServiceLocator.getBean("databaseBackupConfig");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel's element id is registered as the refresh element, so later refresh commands
    // target this div; if tryRenderHidden handles the component, nothing more is written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("databasePanel"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("databasePanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("databasePanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DatabaseExport.Database_Export", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // hidden ticker that periodically refreshes the backup state
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("myTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("myTicker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The ticker interval of 3000 is turned into text by the type converter and HTML-escaped like
    // other attribute values.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(3000)));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();

    // Four outcomes: a running backup shows the progress child. Otherwise a stored error comes
    // first, then an empty backup list shows the create link, and a non-empty list shows the
    // update link followed by the file list.
    if (!((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupInProgress) {
      if (backupException != null) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"error-message\"");
        builderContext.append(">");
        // The exception's localized message is HTML-escaped before output.
        builderContext.append(HtmlStringUtil.html(backupException.getLocalizedMessage()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      } else {
        // getBackups asks DatabaseBackupConfigImpl for the file list on every call, so this
        // emptiness test and the backupFiles parameter below are two separate reads.
        if (Sequence.fromIterable(((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isEmpty()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createDatabaseBackup"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createDatabaseBackup"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DatabaseExport.Create_database_export_file", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateDatabaseBackup"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateDatabaseBackup"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DatabaseExport.Update_database_export_file", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("backupFiles", ((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups());
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            if (currentTemplateComponent != null) {
              String childTemplateName = "bfl";
              // A child named "bfl" from the previous build is reused and only gets the new
              // parameter map. A new BackupFileList component is made only when none exists, and
              // one without a parent when there is no current component.
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new BackupFileList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("bfl");
            {
              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent2 != null) {
                // The child is registered under its template name, which is "bfl" when it was made
                // with a parent; deleteBackup looks it up by that key.
                currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
            }
            // Renders the child into the same builder context, inside the panel content div.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }
      }
    } else {
      // The progress child takes an empty parameter map and is reused and registered in the same
      // way as the list child, under "BackupProgress", the key refreshContent uses to find it.
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      {
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2 = null;
        if (currentTemplateComponent3 != null) {
          String childTemplateName2 = "BackupProgress";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = new BackupProgress_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName2, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent2 = new BackupProgress_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
        }
        childTemplateComponent2.setRefName("BackupProgress");
        {
          TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent4 != null) {
            currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
          }
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      }
    }
    // Closes the content div and then the panel div, undoing both indent increases.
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
   * Builds the child component tree without writing HTML, with branches that mirror
   * renderTemplate. A bfl child exists only when no backup runs, no error is stored and the list
   * is non-empty; a BackupProgress child exists only while a backup runs.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupInProgress) {
      if (backupException == null && !(Sequence.fromIterable(((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isEmpty())) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("backupFiles", ((DatabaseExport_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups());
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          if (currentTemplateComponent != null) {
            String childTemplateName = "bfl";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new BackupFileList_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    } else {
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      {
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2 = null;
        if (currentTemplateComponent2 != null) {
          String childTemplateName2 = "BackupProgress";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new BackupProgress_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters2);
          }
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new BackupProgress_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
    }
  }

  /**
   * Reads the current backup files from DatabaseBackupConfigImpl on every call, with no caching
   * here.
   */
  Iterable<File> getBackups() {
    return DatabaseBackupConfigImpl.getBackups();
  }

  private void createBackup() {
    // With enough disk space, the backup starts asynchronously and the flag is set at once, so the
    // following refreshContent treats a backup as having been running. Without enough space, only
    // an error message is sent.
    if (CharismaLicenseChecker.isEnoughDiskSpace()) {
      final AsyncBackupBean asyncBackupBean = (AsyncBackupBean) ServiceLocator.getBean("asyncBackupBean");
      asyncBackupBean.asyncBackup();
      backupInProgress = true;
    } else {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseExport_RootTemplateController.Not_enough_disk_space_to_make_backup")));
    }
    // Runs in both cases. After a start, the panel was showing links, so no BackupProgress child
    // is found and the whole panel re-renders, showing progress if the bean already reports a
    // start.
    refreshContent();
  }

  public void refreshContent() {
    final BackupBean backupBean = (BackupBean) ServiceLocator.getBean("backupBean");
    // The previous flag is kept so that the exception is read only when a backup was running at
    // the last poll; otherwise the stored error is cleared.
    final boolean wasBackuping = backupInProgress;
    backupException = wasBackuping ? backupBean.getBackupException() : null;
    final boolean isBackuping = backupBean.getBackupStartTicks() > 0;
    backupInProgress = isBackuping;
    // Example: a backup running at the last poll and still running, with a progress child present,
    // refreshes only that child. Running before and finished now (wasBackuping true, isBackuping
    // false) prunes backups down to the last one and re-renders the whole panel with the list or
    // the error. Idle before and now, with no error, sends nothing.
    if (isBackuping && ((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress")) != null) {
      Widget.addCommandResponseSafe(((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress")), HtmlTemplate.refresh(((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress"))));
    } else if (wasBackuping || isBackuping || backupException != null) {
      DatabaseBackupConfigImpl.deleteBackupsExceptLast();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
  }

  public void deleteBackup(String name) {
    // deleteBackup reports whether the file was removed. On success, the bfl child's backupFiles
    // parameter is replaced with a fresh list before the panel refresh, so the deleted file no
    // longer appears.
    if (DatabaseBackupConfigImpl.deleteBackup(name)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseExport_RootTemplateController.Successfully_deleted_backup_file_{0}", new Object[]{name})));
      ((BackupFileList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("bfl")).getTemplateParameters().put("backupFiles", getBackups());
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } else {
      // On failure only an error message naming the file is sent; the list and the panel are left
      // as they are.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseExport_RootTemplateController.Can_t_delete_backup_file_{0}", new Object[]{name})));
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // A component that belongs to an action controller starts from an empty parameter map;
    // otherwise the superclass supplies the parameters.
    final TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();

      return rootMap;

    }
    return super.initTemplateParameters();
  }
}
