/*
 * Renders the database backup admin panel and handles its events. Before each render, the
 * "backupInProgress" template variable is set from the entity store's backup start ticks, and
 * "dbBackupConfig" holds the backup config entity. renderTemplate and doBuildComponentTree both
 * branch on these two values. When no backup is running, they show an enable checkbox and, only
 * when isOn is true, a BackupSettings child; while a backup runs, they show only a BackupProgress
 * child. Click handlers toggle the panel or start a backup, and a ticker polls refreshContent.
 * refreshContent compares the old and new flag to choose between refreshing the progress child and
 * refreshing the whole panel.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.BerkeleyDbEntityStore;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.EntityStore;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root template component named "DatabaseBackup"; its state lives in template variables, not
 * fields, so every handler and render step reads and writes through getTemplateVariables().
 */
public class DatabaseBackup_RootHtmlTemplateComponent extends TemplateComponent {

  
  /**
   * The parent-based constructors pass a null action controller, and the controller-based ones
   * pass a null parent (except the four-argument one, which takes both).
   */
  public DatabaseBackup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController)null, parentTemplateComponent, templateName, templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController)null, parentTemplateComponent, templateName);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent)null, templateName, templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone root with neither controller nor parent; the template name is fixed to
   * "DatabaseBackup".
   */
  public DatabaseBackup_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController)null, (TemplateComponent)null, "DatabaseBackup", templateParameters);
  }

  public DatabaseBackup_RootHtmlTemplateComponent() {
    super((TemplateActionController)null, (TemplateComponent)null, "DatabaseBackup");
  }

  /**
   * Registers four handlers: the checkbox click, the ticker tick, the BackupSettings "backupNow"
   * click and the direct refreshContent method-call path.
   */
  protected void initEventHandlers() {
    (this).addEventHandler(new TemplateEventHandler((this).getWidget("enableDatabaseBackup").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Re-renders the whole panel, and rendering re-reads isOn, so the settings fieldset
        // appears or disappears to match the checkbox.
        Widget.addCommandResponseSafe(DatabaseBackup_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(DatabaseBackup_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      // Boolean callback paired with the click handler; it returns whether the current resident
      // user holds ADMIN_APP permission, evaluated with the same user as both target and context.
      public Boolean invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }));
    (this).addEventHandler(new TemplateEventHandler((this).getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {

      // Each tick polls the store through refreshContent, which sends a refresh only when there is
      // something to update.
      public void invoke() {
        DatabaseBackup_RootHtmlTemplateComponent.this.refreshContent();
      }
    }));
    (this).addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "BackupSettings").getWidget("backupNow").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      // The button belongs to the BackupSettings child and is looked up through
      // FakeTemplateComponent.getChild, yet the handler is registered on this root so it can
      // change the root's flag and refresh the whole panel.
      public void invoke() {
        ((BerkeleyDbEntityStore)(EntityStore) ServiceLocator.getBean("persistentEntityStore")).asyncBackup(false);
        // Sets the flag immediately after requesting the non-blocking backup; doBeforeRender
        // recomputes it from the store's start ticks when the refresh renders.
        DatabaseBackup_RootHtmlTemplateComponent.this.getTemplateVariables().put("backupInProgress", true);
        Widget.addCommandResponseSafe(DatabaseBackup_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(DatabaseBackup_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      // Same ADMIN_APP permission check as the checkbox handler.
      public Boolean invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }));
    (this).addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshContent")) {

      // Handler for the "methodCall_refreshContent" event path, so the client can call
      // refreshContent by event name as well as through the ticker.
      public void handle() {
        DatabaseBackup_RootHtmlTemplateComponent.this.refreshContent();
      }
    });
  }

  /**
   * refreshContent takes its transaction executor from here; a new PerRequestTransactionExecutor
   * is created each time this is called.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Any positive start-tick count counts as running: 0 gives false (settings form), while for
   * example 1500 gives true (progress child).
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    (this).getTemplateVariables().put("backupInProgress", ((BerkeleyDbEntityStore)(EntityStore) ServiceLocator.getBean("persistentEntityStore")).getBackupStartTicks() > 0);
  }

  /**
   * The config singleton is stored as an entity; render, the checkbox populator and
   * doBuildComponentTree all read it back from this variable.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    (this).getTemplateVariables().put("dbBackupConfig", DatabaseBackupConfigImpl.getInstance());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id doubles as the refresh element id, so HtmlTemplate.refresh(this) replaces
    // exactly this panel.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("databasePanel")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is written for this component.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("databasePanel"));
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
    builderContext.append("<div class=\"jt-panel-title\">Database Backup</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Relies on doBeforeRender having stored a Boolean under "backupInProgress". False selects the
    // info note, checkbox and optional settings; true selects the progress child.
    if(!new Boolean(((Boolean)((DatabaseBackup_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("backupInProgress")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("For details please refer to the <a");
      builderContext.append(" target=\"_blank\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html("http://wiki.example/display/YTD2/Managing+Database"));
      builderContext.append("\">");
      builderContext.append("managing database documentation");
      builderContext.append("</a>");
      builderContext.append(".");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h5 class=\"jt-fieldset-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Database Backup");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The checkbox name is the same full labeled input name later passed to registerInputValue,
      // which ties the submitted parameter to this binding.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("enableDatabaseBackup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Registers the current isOn value together with a populator; the boolean form of the
      // returned value decides whether the checked attribute is written.
      if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbBackupConfig"), "isOn", Boolean.class, null), new ValuePopulator() {

        @Override
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          // On submit, writes the posted boolean into the config entity's isOn and records a field
          // binding keyed by the entity id and "isOn".
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
          PrimitiveAssociationSemantics.set(((Entity) ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("dbBackupConfig")), "isOn", typedValue.getParameterValue(Boolean.TYPE), Boolean.class);
          ((BoundValue<Boolean>)typedValue).addFieldBinding(EntityFieldHandler.create(((Entity) ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("dbBackupConfig")).getId(), "isOn"));
        }

      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDatabaseBackup")), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h5>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<fieldset class=\"jt-fieldset\"");
      builderContext.append(" style=\"background-color: transparent;border: 0\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The BackupSettings child is built only when isOn is true, so "backupNow" exists only while
      // backups are enabled.
      if(((Boolean)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbBackupConfig"), "isOn", Boolean.class, null))) {
        builderContext.appendIndent();
        // The child gets an empty parameter map; reusing the old child of the same name keeps its
        // state across re-renders, and a new one is created only when none exists.
        Map<String, Object> childTemplateParameters =  new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if(currentTemplateComponent != null) {
          String childTemplateName = "BackupSettings";
          templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(templateComponent == null) {
            templateComponent = new BackupSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          else {
            templateComponent.setTemplateParameters(childTemplateParameters);
          }
        }
        else {
          // Without a current component, the child is built standalone with no parent link.
          templateComponent = new BackupSettings_HtmlTemplateComponent();
          templateComponent.setTemplateParameters(childTemplateParameters);
        }
        templateComponent.setRefName("BackupSettings");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if(parentTemplateComponent != null) {
          // Registering the child under its template name is what lets
          // FakeTemplateComponent.getChild and getChildrenTemplateComponents find it later.
          parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        }
        TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</fieldset>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    else {
      // Backup running: only the BackupProgress child is rendered, with the same reuse-or-create
      // pattern.
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters =  new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "BackupProgress";
        templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(templateComponent == null) {
          templateComponent = new BackupProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          templateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        templateComponent = new BackupProgress_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(childTemplateParameters);
      }
      templateComponent.setRefName("BackupProgress");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if(parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
      builderContext.appendNewLine();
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
   * Mirrors renderTemplate's branching without emitting HTML, so the child tree matches what
   * render produces; any change to the conditions in one method must be made in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if(!(new Boolean(((Boolean)((DatabaseBackup_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("backupInProgress"))))) {
      if(((Boolean)PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dbBackupConfig"), "isOn", Boolean.class, null))) {
        Map<String, Object> childTemplateParameters =  new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if(currentTemplateComponent != null) {
          String childTemplateName = "BackupSettings";
          templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if(templateComponent != null) {
            templateComponent.setTemplateParameters(childTemplateParameters);
          }
          else {
            templateComponent = new BackupSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Adds the child to the tree whether it was reused or newly created.
          currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        }
        else {
          templateComponent = new BackupSettings_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(templateComponent, builderContext);
      }
    }
    else {
      Map<String, Object> childTemplateParameters =  new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "BackupProgress";
        templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(templateComponent != null) {
          templateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          templateComponent = new BackupProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      else {
        templateComponent = new BackupProgress_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(templateComponent, builderContext);
    }
  }

  /**
   * Nothing is populated at root level; the checkbox writes through the populator registered
   * during render.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Polls the store and sends the smallest refresh needed, running inside a transaction from this
   * component's executor.
   */
  public void refreshContent() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    final boolean useExec;
    // reuse the executor's session if this thread already runs inside it
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      // Opens a new session; prolog, start and epilog are then called only in this branch.
      session = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }

      // The previous flag is read before it is overwritten, because the transition from true to
      // false is what triggers a full refresh.
      final boolean wasBackuping = (boolean)(new Boolean(((Boolean)(getTemplateVariables().get("backupInProgress")))));
      boolean isBackuping = ((BerkeleyDbEntityStore)(EntityStore) ServiceLocator.getBean("persistentEntityStore")).getBackupStartTicks() > 0;
      getTemplateVariables().put("backupInProgress", (boolean)(isBackuping));
      // Still running: refresh only the progress child, if it exists. Just finished (was true, now
      // false): refresh the whole panel so the settings return. Both readings false, for example
      // ticks 0 then 0: no response is sent.
      if (isBackuping) {
        if (((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress")) != null) {
          Widget.addCommandResponseSafe(((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress")), HtmlTemplate.refresh(((BackupProgress_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("BackupProgress"))));
        }
      } else if (wasBackuping) {
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (final Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
    finally {
      // epilog closes only the session opened by prolog here, never an outer one.
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * When built by an action controller, starts from an empty map; otherwise uses the superclass's
   * parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap =  new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Static factory that reuses the old child of the given name or creates one under the current
   * component, and always applies the given parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    if(builderContext.getCurrentTemplateComponent() != null) {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new DatabaseBackup_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    }
    else {
      templateComponent = new DatabaseBackup_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
