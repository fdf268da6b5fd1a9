/*
 * Renders an administrator panel for database backups as HTML: the resolved backup folder, the
 * backup cron expression, the users notified about backup failures, a "Backup database now" link
 * and, when the folder holds files, a list of them. initTemplateVariables stores the shared
 * "dbConfig" entity, onEnter stores the "admins" list, and renderTemplate and doBuildComponentTree
 * register three children: "bfl", "SelectUserDialog" and "BackupSettingsDialog". Click handlers
 * from initEventHandlers change "dbConfig" or open those children by the same names, then queue a
 * refresh that re-runs renderTemplate. addUser, getBackups and deleteBackup each run inside the
 * same transaction wrapper around the executor chosen in createExecutor.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.BerkeleyDbEntityStore;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.installation.SystemPropertyResolver;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "BackupSettings" unless a constructor supplies another template name;
 * it is either attached to a parent component or driven by an action controller.
 */
public class BackupSettings_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Each constructor passes null for whichever of action controller or parent it does not take;
   * template parameters are optional in every form.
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
   * The two constructors without a parent or controller always use the template name
   * "BackupSettings".
   */
  public BackupSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupSettings", templateParameters);
  }
  public BackupSettings_HtmlTemplateComponent() {
    super(null, null, "BackupSettings");
  }
  /**
   * Event names come from widgets whose names match the cn ref paths written in renderTemplate.
   * The first two handlers also carry a second closure that checks whether the current resident
   * user holds ADMIN_APP.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("unassignUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Event parameter 0 is the user entity that renderTemplate wrote into the p0 attribute of
        // that row's Remove link; it is taken out of dbConfig's notifiedUsers.
        DirectedAssociationSemantics.removeToMany((Entity) BackupSettings_HtmlTemplateComponent.this.getTemplateVariables().get("dbConfig"), "notifiedUsers", HtmlComponentUtil.getParameter(0, Entity.class));
        // Commits the removal in the current transient session before the refresh is queued, so
        // the redrawn list is built from the changed association.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
      }
    
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Looks up the resident user's persistent class instance and asks it whether the resident
        // holds ADMIN_APP.
        return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }
    ));
    addEventHandler(new TemplateEventHandler(getWidget("changeBackupSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The dialog is found under the name "BackupSettingsDialog" that the build step
        // registered, so a build must already have run; it is loaded first and then shown with a
        // callback that receives two change flags.
        Widget.addCommandResponseSafe(TemplateComponent.<BackupSettingsDialog_HtmlTemplateComponent>getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog"), HtmlTemplate.load(TemplateComponent.<BackupSettingsDialog_HtmlTemplateComponent>getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog")));
        TemplateComponent.<BackupSettingsDialog_HtmlTemplateComponent>getChildrenTemplateComponents(BackupSettings_HtmlTemplateComponent.this).get("BackupSettingsDialog").showDlg(new _FunctionTypes._void_P2_E0<Boolean, Boolean>() {
          public void invoke(Boolean cronChanged, Boolean backupPathChanged) {
            // The new location is read back from dbConfig, logged as written, and handed to the
            // "persistentEntityStore" bean only after SystemPropertyResolver.resolve, the same
            // resolution the display and getBackups use.
            if (backupPathChanged) {
              final String backupLocation = (String) PrimitiveAssociationSemantics.get((Entity) BackupSettings_HtmlTemplateComponent.this.getTemplateVariables().get("dbConfig"), "backupLocation", String.class, null);
              SecurityLog.info("Backup path changed to: " + backupLocation);
              BerkeleyDbEntityStore berkeleyDb = (BerkeleyDbEntityStore) ServiceLocator.getBean("persistentEntityStore");
              berkeleyDb.setBackupPath(SystemPropertyResolver.resolve(backupLocation));
            }
            // The cron expression is logged through getOrCreateCronExpression, so logging may
            // create it, and then the backup is rescheduled from the same dbConfig.
            if (cronChanged) {
              SecurityLog.info("Backup cron expression changed to: " + ((DatabaseBackupConfigImpl) DnqUtils.<DatabaseBackupConfigImpl>getPersistentClassInstance((Entity) BackupSettings_HtmlTemplateComponent.this.getTemplateVariables().get("dbConfig"), "DatabaseBackupConfig")).getOrCreateCronExpression((Entity) BackupSettings_HtmlTemplateComponent.this.getTemplateVariables().get("dbConfig")));
              ((DatabaseBackupConfigImpl) DnqUtils.<DatabaseBackupConfigImpl>getPersistentClassInstance((Entity) BackupSettings_HtmlTemplateComponent.this.getTemplateVariables().get("dbConfig"), "DatabaseBackupConfig")).rescheduleBackup((Entity) BackupSettings_HtmlTemplateComponent.this.getTemplateVariables().get("dbConfig"));
            }
            // The refresh is queued whether or not either flag was set.
            Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
          }
        }
        );
      }
    
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }
    ));
    // Both the click on the addUser widget and the "methodCall_addUser" event path lead to the
    // same addUser method.
    addEventHandler(new TemplateEventHandler(getWidget("addUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BackupSettings_HtmlTemplateComponent.this.addUser();
      }
    }
    ));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_addUser")) {
      @Override
      public void handle() {
        BackupSettings_HtmlTemplateComponent.this.addUser();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getBackups")) {
      @Override
      public void handle() {
        BackupSettings_HtmlTemplateComponent.this.getBackups();
      }
    });
    // The "__param__name" event parameter is passed to deleteBackup as the plain file name,
    // without any checks here; deleteBackup does the checking itself.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteBackup")) {
      @Override
      public void handle() {
        BackupSettings_HtmlTemplateComponent.this.deleteBackup(ControllerOperations.<String>getEventParameter("__param__name", String.class));
      }
    });
  }
  @Override
  protected void createExecutor() {
    // This executor is the one that addUser, getBackups and deleteBackup wrap their bodies with.
    executor = new InheritTransactionExecutor();
  }
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }
  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The singleton backup config becomes "dbConfig", which every handler, the render code and the
    // BackupSettingsDialog child read back from the template variables.
    getTemplateVariables().put("dbConfig", DatabaseBackupConfigImpl.getInstance());
    getTemplateVariables().put("odd", true);
  }
  @Override
  protected void onEnter() {
    // Users holding ADMIN_APP, ordered by the fullName the selector returns; this list is the
    // choice set addUser offers, so addUser relies on onEnter having run.
    getTemplateVariables().put("admins",
      SortOperations.sort("User",
        "fullName",
        UserImpl.getUsersWithPermission(PermissionImpl.ADMIN_APP, null),
        SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "fullName", String.class, null);
          }
        }
        ),
        true));
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil for "id", given the full labeled input name of
    // "backupSettings". It is also recorded as the refresh target, and when tryRenderHidden
    // handles the render, nothing else is emitted.
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettings")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The cn attribute carries this component's ref path; the links inside use the ref paths of
    // the widget names that initEventHandlers binds.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId yields the id, which is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupSettings"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p class=\"note\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeBackupSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeBackupSettings"))));
    builderContext.append("\"");
    // javascript:void(0) keeps the link from navigating, so the click only reaches the bound
    // handler.
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("Change backup settings");
    builderContext.append("</a>");
    builderContext.append(". You can");
    builderContext.append(" ");
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUser"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("add a user");
    builderContext.append("</a>");
    builderContext.append(" with root administrative privileges who will be notified about backup failures.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.appendIndent();
    builderContext.append("<th>");
    builderContext.append("Backup settings");
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>");
    builderContext.append("Notify about backup failures");
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<b>");
    builderContext.append("Backup location: ");
    builderContext.append("</b>");
    // Shows the folder as an absolute path after SystemPropertyResolver.resolve. A relative value
    // such as "backups" is shown against the process working directory, as File.getAbsolutePath
    // does.
    builderContext.append(HtmlStringUtil.html(new File(SystemPropertyResolver.resolve((String) PrimitiveAssociationSemantics.get(DatabaseBackupConfigImpl.getInstance(), "backupLocation", String.class, null))).getAbsolutePath()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<b>");
    builderContext.append("Cron expression: ");
    builderContext.append("</b>");
    // Reads the cron expression through getOrCreateCronExpression, so rendering can create one
    // when none is stored.
    builderContext.append(HtmlStringUtil.html(((DatabaseBackupConfigImpl) DnqUtils.<DatabaseBackupConfigImpl>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbConfig"), "DatabaseBackupConfig")).getOrCreateCronExpression((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbConfig"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // notifiedUsers is fetched twice, once for the emptiness test and once for the loop; with no
    // users only "Nobody" is written.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbConfig"), "notifiedUsers"))))) {
      for (Entity u : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbConfig"), "notifiedUsers"))) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)));
        builderContext.append(" ");
        builderContext.append("(");
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The login link points to the "User" template with a userLogin query parameter; a missing
        // login falls back to the literal "<no user>" both here and in the link text.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>")));
        builderContext.append("</a>");
        builderContext.append(")");
        builderContext.append(" ");
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unassignUser"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the user converted to a string by typeConvertManager; the unassignUser handler
        // turns it back into an Entity through HtmlComponentUtil.getParameter(0, Entity.class).
        builderContext.append(HtmlStringUtil.html(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").toString(u)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing u to checkId gives each row's Remove link its own id, although all rows share
        // the "unassignUser" widget.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unassignUser"), u)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append("Remove");
        builderContext.append("</a>");
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<span class=\"small-comment\">");
      builderContext.append("Nobody");
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"");
    // getBackups lists the folder again on every call, and this render calls it up to three times.
    // Here the "note" class is added only when the list is empty.
    if (Sequence.fromIterable(((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isEmpty()) {
      builderContext.append("note");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backupNow"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backupNow"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("Backup database now");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The "bfl" file list is built only when backups exist. An existing child from the previous
    // build is reused with fresh parameters; otherwise a new one is made under the name "bfl".
    if (Sequence.fromIterable(((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isNotEmpty()) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      // backupFiles is a separate getBackups call, so it reflects the folder at this moment rather
      // than at the emptiness test above.
      childTemplateParameters.put("backupFiles", ((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "bfl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else
        {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else
      {
        childTemplateComponent = new BackupFileList_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The child is registered under its template name, which is "bfl" when it was made with a
      // parent; deleteBackup looks it up by that name.
      childTemplateComponent.setRefName("bfl");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // The user picker is always built, with empty parameters, so addUser can find it under
    // "SelectUserDialog".
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectUserDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else
      {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else
    {
      childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("SelectUserDialog");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child is wrapped with shouldRenderUnWrapped returning false before it is built.
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    // The settings dialog gets the same "dbConfig" entity that this component holds, so both edit
    // one config object.
    childTemplateParameters1.put("dbConfig", builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbConfig"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "BackupSettingsDialog";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new BackupSettingsDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else
      {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else
    {
      childTemplateComponent1 = new BackupSettingsDialog_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("BackupSettingsDialog");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // Undoes the increaseIndent from the opening div and closes that div after all three children
    // are written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same three children under the same condition as renderTemplate, but writes no HTML.
   * This way the handlers' lookups by "bfl", "SelectUserDialog" and "BackupSettingsDialog" succeed
   * after a tree build alone.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (Sequence.fromIterable(((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups()).isNotEmpty()) {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("backupFiles", ((BackupSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackups());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "bfl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else
        {
          childTemplateComponent = new BackupFileList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else
      {
        // With no current component, the child is built from its parameters but is not attached to
        // any parent.
        childTemplateComponent = new BackupFileList_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectUserDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else
    {
      childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    childTemplateParameters1.put("dbConfig", builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbConfig"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "BackupSettingsDialog";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else
      {
        childTemplateComponent1 = new BackupSettingsDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else
    {
      childTemplateComponent1 = new BackupSettingsDialog_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  /**
   * Runs inline when the thread's session is already the executor's session. Otherwise it opens
   * its own with prolog and start and always closes it with epilog in finally.
   */
  public void addUser() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (!(tran != null && tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else
    {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((SelectUserDialog_HtmlTemplateComponent) TemplateComponent.<SelectUserDialog_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("SelectUserDialog")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity u) {
          if (!(EntityOperations.equals(u, null))) {
            DirectedAssociationSemantics.createToMany((Entity) BackupSettings_HtmlTemplateComponent.this.getTemplateVariables().get("dbConfig"), "notifiedUsers", u);
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            Widget.addCommandResponseSafe(BackupSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(BackupSettings_HtmlTemplateComponent.this));
          }
        }
      }
      , (Iterable<Entity>) getTemplateVariables().get("admins"));
    } catch (Throwable ex) {
      // In its own transaction a failure goes to the executor's handleException and ends as
      // DoNothingException. Inside an outer transaction, runtime exceptions are rethrown as they
      // are and others are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
      {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns null, not an empty sequence, when the resolved backup location does not exist or is
   * not a directory. Callers in this class wrap the result with Sequence.fromIterable.
   */
  public Iterable<File> getBackups() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (!(tran != null && tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else
    {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      File file = new File(SystemPropertyResolver.resolve(((String) PrimitiveAssociationSemantics.get(DatabaseBackupConfigImpl.getInstance(), "backupLocation", String.class, null))));
      Iterable<File> backups = null;
      if (file.exists() && file.isDirectory()) {
        // Lists only the folder's direct entries, directories included, ordered by lastModified
        // with the sort flag set to false.
        backups = Sequence.fromIterable(Sequence.<File>fromArray(file.listFiles())).sort(new ISelector<File, Comparable<?>>() {
          public Comparable<?> select(File it) {
            return it.lastModified();
          }
        }
        , false);
      }
      return backups;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
      {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Deletes a single entry of the backup folder by name and reports the outcome in a message shown
   * for 2000. When the folder is missing or is not a directory, no message is queued at all.
   */
  public void deleteBackup(String name) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (!(tran != null && tran == exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else
    {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      File backupFolder = new File(SystemPropertyResolver.resolve(((String) PrimitiveAssociationSemantics.get(DatabaseBackupConfigImpl.getInstance(), "backupLocation", String.class, null))));
      if (backupFolder.exists() && backupFolder.isDirectory()) {
        // Examples of the guard below: "a/b.zip" gives getName "b.zip", which differs from the
        // name, so nothing is deleted; ".." and "." are rejected by name; "db.zip" passes.
        File fileToRemove = new File(backupFolder, name);
        boolean deleteOk;
        // only entries directly inside the backup folder may be removed
        if (!fileToRemove.getName().equals(name) || ".".equals(name) || "..".equals(name)) {
          deleteOk = false;
        } else {
          try {
            // File.delete returns false for a missing file or a non-empty directory, and a
            // SecurityException counts as failure too, so both lead to the error message.
            deleteOk = fileToRemove.delete();
          } catch (SecurityException e) {
            deleteOk = false;
          }
        }
        if (deleteOk) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Successfully deleted backup file: " + name, 2000));
          ((BackupFileList_HtmlTemplateComponent) TemplateComponent.<BackupFileList_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("bfl")).getTemplateParameters().put("backupFiles", getBackups());
          Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        } else {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Can't delete backup file: " + name, 2000));
        }
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
      {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Reuses the current component's previous child of that template name when there is one, or else
   * creates a new component. The given parameters are set in both cases, replacing any the reused
   * child had.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new BackupSettings_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else
    {
      templateComponent = new BackupSettings_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
