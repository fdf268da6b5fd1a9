/*
 * Drives an editable role page named "EditRole" whose template parameter "r" holds the role being
 * changed. onEnter resolves "r" from a "name" parameter, or creates a fresh role when none is
 * found and the current user may create roles. Click handlers on the save, cancel and clear
 * widgets commit, abort or empty the role's permissions, working on the current transient session
 * kept by a LongTransactionExecutor. clearAll joins that executor's session when it is already
 * open on the thread and otherwise opens and closes its own. Parameters come from the action
 * controller's string parameters when a controller exists, else from the base class.
 */
package jetbrains.charisma.smartadmin.role2;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.RoleImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.textBuilder.TBuilderContext;
import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import webr.framework.textBuilder.PopulateParameters;

public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {

  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Controller-only form: with a controller set, initTemplateParameters reads "name" and "r" from
   * the action parameters.
   */
  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root use with no controller and no parent; the template name is fixed to "EditRole".
   */
  public EditRole_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditRole", templateParameters);
  }

  public EditRole_RootHtmlTemplateComponent() {
    super(null, null, "EditRole");
  }

  protected void initEventHandlers() {
    // Save commits pending changes without closing the session, then queues an info message and a
    // history-back response, so the user leaves the page only after the commit has run.
    addEventHandler(new TemplateEventHandler(this.getWidget("saveRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditRole_RootHtmlTemplateComponent.this, "Changes have been saved.", 2000));
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("cancelRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Cancel discards uncommitted changes in the current session before navigating back.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("clearRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Permissions are removed first and the page is then refreshed, so the redraw shows the
        // emptied role.
        EditRole_RootHtmlTemplateComponent.this.clearAll();
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
    // Lets a client call clearAll by event path; unlike the clear button, no refresh response is
    // queued.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_clearAll")) {
      public void handle() {
        EditRole_RootHtmlTemplateComponent.this.clearAll();
      }
    });
  }

  protected void createExecutor() {
    // clearAll reads this executor to find or open its transaction session.
    this.executor = new LongTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void onEnter() {
    // Look up the role by name; if none is found and the user may create roles, start a new one
    if ((String) this.getTemplateParameters().get("name") != null) {
      // A "name" parameter takes precedence: "r" is overwritten with the first Role whose name
      // property equals it.
      this.getTemplateParameters().put("r", QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Role", new QueryTree.PropertyEqual("name", (String) this.getTemplateParameters().get("name")))));
    }
    // The role is still unresolved here either when no name was given or when no role matched; a
    // new role is created only if the current user holds CREATE_ROLE, otherwise "r" is left as it
    // was.
    if (EntityOperations.equals((Entity) this.getTemplateParameters().get("r"), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ROLE, CurrentUserResidence.getResident())) {
      this.getTemplateParameters().put("r", RoleImpl.constructor("New Role", null));
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> boundSpecMap, PopulateParameters populateParameters) {
  }

  // Removes every permission from the role "r", inside a transaction unless one is already open.
  public void clearAll() {
    // Joins the executor's open session when it is the one bound to this thread; otherwise prolog
    // opens a session and the flag records that this call owns it.
    final ITransactionExecutor ownerExecutor = executor;
    final TransientStoreSession session = ownerExecutor.getThreadSession();
    boolean transactionStarted = false;
    TransientStoreSession ownThreadSession;
    if (session != null && session == ownerExecutor.getSession()) {
      ownThreadSession = session;
    } else {
      ownThreadSession = ownerExecutor.prolog();
      transactionStarted = true;
    }
    try {
      if (transactionStarted) {
        // start runs only for a session this call opened, so an outer transaction is never
        // restarted.
        ownerExecutor.start();
      }
      // Each permission linked to "r" through its to-many "permissions" association is removed by
      // the Role instance built for that same entity.
      for (Entity permission : new StaticTypedIterableDecorator("Permission", AssociationSemantics.getToMany(((Entity) this.getTemplateParameters().get("r")), "permissions"))
      ) {
        ((RoleImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("r")), "Role")).removePermission(permission, ((Entity) this.getTemplateParameters().get("r")));
      }
    } catch (Throwable t) {
      // With an owned transaction the executor handles the failure and DoNothingException is
      // thrown; with a joined one the error goes to the caller, runtime exceptions unchanged and
      // checked ones wrapped in RuntimeException.
      if (transactionStarted) {
        ownerExecutor.handleException(t);
        throw new DoNothingException();

      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;

      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (transactionStarted) {
        // Closes only the session this call opened, on success and on failure alike.
        ownerExecutor.epilog(ownThreadSession);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With a controller, "name" and "r" are read as strings from the action parameters and
    // converted to String and Entity by the typeConvertManager bean.
    final TemplateActionController tac = templateActionController;
    if (tac != null) {
      Map<String, Object> rootMap = new StringHashMap<>();
      MapSequence.fromMap(rootMap)
        .put("name", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) tac.getActionParameters()
          .get("name")), String.class.getName()));
      MapSequence.fromMap(rootMap)
        .put("r", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) tac.getActionParameters()
          .get("r")), Entity.class.getName()));
      return rootMap;
    }
    // Without a controller the parameters come from the base class.
    return super.initTemplateParameters();
  }

  /**
   * Reuses the child component already registered under templateName for the current parent, or
   * builds a new one; with no parent a root instance is made.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext tBuilderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditRole_RootHtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditRole_RootHtmlTemplateComponent();
    }
    // The given map replaces the parameters even on a reused component.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
