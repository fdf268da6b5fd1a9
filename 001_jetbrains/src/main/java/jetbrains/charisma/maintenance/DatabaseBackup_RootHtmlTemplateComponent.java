/*
 * Serves an administrator page panel for database backups, shown only to users with ADMIN_APP on
 * installations that are not hosted. The panel holds three pieces of state: backupInProgress,
 * backupException and dbBackupConfig. onEnter sets them when the page opens, and refreshContent
 * updates them on each tick of a hidden ticker. Depending on that state, renderTemplate writes one
 * of three things: the settings form (an isOn checkbox plus a BackupSettings child while isOn is
 * true), an error message, or a BackupProgress child. The "backupNow" click handler starts an
 * asynchronous backup. Later ticks see it running, then see it finish, then rotate old backups.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.AsyncBackupBean;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.BackupBean;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root template component whose state fields are read by both the markup pass and the
 * component-tree pass, so both passes pick the same child for the same state.
 */
public class DatabaseBackup_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Registers three handlers: the isOn checkbox, the ticker, and the backup button inside the
   * BackupSettings child. Each of the two click handlers comes with a second closure that checks
   * ADMIN_APP for the current user. The ticker handler has no such check.
   */
  protected void initEventHandlers() {
    // Empty before-render hook. All state is prepared in onEnter and refreshContent instead.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
      }

    }
    ;
    // A checkbox click only re-renders the whole panel. That render reads isOn again to decide
    // whether the BackupSettings child is included.
    addEventHandler(new TemplateEventHandler(getWidget("enableDatabaseBackup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(DatabaseBackup_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(DatabaseBackup_RootHtmlTemplateComponent.this));
      }

    }

    , new _FunctionTypes._return_P0_E0<Boolean>() {
      // Closure that returns whether the resident user holds ADMIN_APP. It is paired with the
      // checkbox handler above.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }
    ));
    // Fires at the 3000 ms interval written into the hidden ticker span by renderTemplate. Every
    // tick polls the backup bean through refreshContent.
    addEventHandler(new TemplateEventHandler(getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshContent();
      }
    }
    ));
    // The "backupNow" widget belongs to the BackupSettings child, so it is looked up through that
    // child rather than on this component.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "BackupSettings").getWidget("backupNow").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A backup starts only when the disk-space check passes. Otherwise a localized error is
        // shown and backupInProgress stays as it was.
        if (CharismaLicenseChecker.isEnoughDiskSpace()) {
          ((AsyncBackupBean) ServiceLocator.getBean("asyncBackupBean")).asyncBackup();
          // Set right away so the next render shows BackupProgress, and so the next tick treats
          // the previous state as running. That second effect is what lets refreshContent pick up
          // an exception and rotate backups when the backup ends.
          backupInProgress = true;
        } else {
          Widget.addCommandResponseSafe(DatabaseBackup_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(DatabaseBackup_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseBackup_TemplateController.Not_enough_disk_space_to_make_backup")));
        }
        // Runs after either branch, so the panel switches to the progress view or simply redraws
        // next to the error message.
        Widget.addCommandResponseSafe(DatabaseBackup_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(DatabaseBackup_RootHtmlTemplateComponent.this));
      }

    }

    , new _FunctionTypes._return_P0_E0<Boolean>() {
      // Same ADMIN_APP check, paired with the backup button handler.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }
    ));
  }

  /**
   * Fills the page title. The application name is HTML-escaped before it replaces the {0}
   * placeholder in the localized title.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseBackup.Database_Backup_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  /**
   * Access needs both the ADMIN_APP permission and a configuration that is not hosted. A hosted
   * installation denies even administrators.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return (((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) && !(ConfigurationUtil.isYoutrackHosted()));
  }

  /**
   * Resets state each time the page is entered. A non-zero backup start tick count means a backup
   * is already running, so reopening the page during a backup goes straight to the progress view.
   */
  protected void onEnter() {
    backupInProgress = ((BackupBean) ServiceLocator.getBean("backupBean")).getBackupStartTicks() > 0;
    // A stale error from an earlier visit is dropped. refreshContent sets this field again only on
    // ticks that follow a running state.
    backupException = null;
    // The backup configuration entity is read and written through its "isOn" property by the
    // checkbox binding and by both build passes.
    dbBackupConfig = (Entity) ServiceLocator.getBean("databaseBackupConfig");
  }

  /**
   * True while a backup is believed to be running. It decides between the BackupProgress child and
   * the settings/error view.
   */
  private boolean backupInProgress;
  private Entity dbBackupConfig;
  /**
   * Exception reported by the backup bean. It is shown instead of the settings form whenever it is
   * not null and no backup is running.
   */
  private Throwable backupException;

  /**
   * Writes the panel markup: a title, the hidden ticker, then exactly one of progress, error, or
   * settings.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from a request parameter keyed by this panel's labeled input name. It
    // is also set as the refresh target, so HtmlTemplate.refresh(this) redraws this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("databasePanel"));
    setRefreshElementId(id);
    // When the framework renders the component hidden, nothing else is written for this panel.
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
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DatabaseBackup.Database_Backup_1", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ticker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ticker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The ticker interval is 3000, converted to text by the type converter and HTML-escaped. The
    // client side uses it as the polling period behind the "tick" event handled in
    // initEventHandlers.
    builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(3000)))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    // The flag is read from the current template component cast to this class. It is the same
    // check that doBuildComponentTree makes, so the two passes agree.
    if (!(((DatabaseBackup_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupInProgress)) {
      // The error shows only when no backup is running. Its localized message is HTML-escaped, and
      // it replaces the whole settings form, including the checkbox.
      if (backupException != null) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"error-message\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(backupException.getLocalizedMessage()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"infoNote\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DatabaseBackup.For_details_please_refer_to_the_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" target=\"_blank\" href=\"");
            // Link target is the help base URL with the "Managing+Database" page name appended,
            // HTML-escaped as a whole.
            builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Database"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DatabaseBackup.managing_database_documentation", builderContext);
            builderContext.append("</a>");
          }
        }

        );
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"block-delimiter\"></div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The input name comes from the posted parameter for this checkbox's labeled name,
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableDatabaseBackup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Registers the checkbox value, bound to the entity's isOn, and adds "checked" when the
        // registered value converts to true. On a post, the populator writes the submitted boolean
        // back to isOn and records a field binding for that entity property.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(dbBackupConfig, "isOn", Boolean.class, null), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
            final BoundValue<Boolean> typedValue = boundValue;
            PrimitiveAssociationSemantics.set(dbBackupConfig, "isOn", (Comparable) typedValue.getParameterValue(boolean.class), Boolean.class);
            typedValue.addFieldBinding(EntityFieldHandler.create(dbBackupConfig.getId(), "isOn"));
          }
        }
        ), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableDatabaseBackupLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackupLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // The label's "for" points at the checkbox's id parameter, so a click on the label toggles
        // the checkbox.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DatabaseBackup.Database_Backup_2", builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // The settings child is built only while isOn is true. It is read here after the checkbox
        // binding has been registered.
        if (PrimitiveAssociationSemantics.<Boolean>get(dbBackupConfig, "isOn", Boolean.class, null)) {
          // The child gets a fresh empty parameter map on every render. An earlier child instance
          // is reused when the builder context still has one under the same name.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "BackupSettings";
            childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new BackupSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, the child is created without a parent or name, and the
            // parent registration below is skipped.
            childTemplateComponent = new BackupSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }

          // The ref name "BackupSettings" is how FakeTemplateComponent.getChild finds the child
          // when the backup button handler is wired.
          childTemplateComponent.setRefName("BackupSettings");

          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (null != currentTemplateComponent1) {
            // Registering under the child's template name makes the child reachable through the
            // parent's children map.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
    } else {
      // Progress branch, taken while a backup runs. It reuses or creates the child just as the
      // settings branch does, but under the name "BackupProgress".
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BackupProgress";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BackupProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new BackupProgress_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      // refreshContent looks up this child by "BackupProgress" in the children map, so it can
      // redraw the progress view alone.
      childTemplateComponent.setRefName("BackupProgress");

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (null != currentTemplateComponent1) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the content div and then the panel div. The two indent decrements match the two
    // increments made when they were opened.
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
   * Builds the component tree without writing markup. Its branch conditions must match
   * renderTemplate's, or events would be routed to a child that was never rendered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(((DatabaseBackup_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backupInProgress)) {
      // One condition stands for both renderTemplate checks: no error, and isOn true. The error
      // case and the off case create no child.
      if (backupException == null && PrimitiveAssociationSemantics.<Boolean>get(dbBackupConfig, "isOn", Boolean.class, null)) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "BackupSettings";
          childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new BackupSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else childTemplateComponent = new BackupSettings_HtmlTemplateComponent(childTemplateParameters);
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

      }
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BackupProgress";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BackupProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else childTemplateComponent = new BackupProgress_HtmlTemplateComponent(childTemplateParameters);
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Called on each ticker tick. It compares the previous and current running state and picks the
   * narrowest redraw. For example, while a backup runs both states are true and only the
   * BackupProgress child is redrawn. On the first tick after the start ticks fall to zero, the
   * previous state is true and the current one false, so the whole panel is redrawn and backups
   * are rotated once.
   */
  public void refreshContent() {
    BackupBean backupBean = (BackupBean) ServiceLocator.getBean("backupBean");
    boolean wasBackuping = backupInProgress;
    // The bean's exception is taken only when the previous state was running. On any other tick it
    // is cleared, so an error is picked up only at the moment a backup ends.
    backupException = wasBackuping ? backupBean.getBackupException() : null;
    // A start tick count of zero or less means the bean reports no running backup.
    boolean isBackuping = backupBean.getBackupStartTicks() > 0;
    backupInProgress = isBackuping;
    // The whole panel is refreshed instead when the progress child is not registered, for example
    // on the first tick after "backupNow" was clicked and before the panel has been redrawn.
    if (isBackuping && (BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress") != null) {
      Widget.addCommandResponseSafe((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress"), HtmlTemplate.refresh((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress")));
    } else if (wasBackuping || isBackuping || backupException != null) {
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
    // Rotation runs only on the running-to-finished transition this panel observes. It runs
    // whether or not an exception was captured.
    if (wasBackuping && !(isBackuping)) {
      DatabaseBackupConfigImpl.rotateBackups();
    }
  }

  /**
   * Components created with an action controller start from a new empty parameter map. All others
   * use the superclass's initial parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Child-style constructors pass no action controller and take the parent and name from the
   * caller.
   */
  public DatabaseBackup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-style constructor driven by an action controller, with no parent. initTemplateParameters
   * then starts it with an empty map.
   */
  public DatabaseBackup_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Parameter-only and no-argument constructors fix the template name to "DatabaseBackup" and have
   * no controller or parent.
   */
  public DatabaseBackup_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DatabaseBackup", templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent() {
    super(null, null, "DatabaseBackup");
  }
}
