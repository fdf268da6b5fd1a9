package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import java.util.Map;
import jetbrains.charisma.persistent.RoleImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {

  @Override
  protected void doPopulateBindings(Map<String, Object> boundSpecMap, PopulateParameters populateParameters) {
  }

  // Removes every permission from the role "r", inside a transaction unless one is already open.
  public void clearAll() {
    final ITransactionExecutor ownerExecutor = executor;
    final TransientStoreSession session = ownerExecutor.getThreadSession();
    boolean transactionStarted = false;
    TransientStoreSession ownThreadSession;
    // The thread session is reused only when it is this executor's own session. Otherwise prolog
    // opens one and this method owns the transaction, so it alone starts it and later calls
    // epilog.
    if (session != null && session == ownerExecutor.getSession()) {
      ownThreadSession = session;
    } else {
      ownThreadSession = ownerExecutor.prolog();
      transactionStarted = true;
    }
    try {
      if (transactionStarted) {
        ownerExecutor.start();
      }
      for (Entity permission : new StaticTypedIterableDecorator("Permission", AssociationSemantics.getToMany(((Entity) this.getTemplateParameters().get("r")), "permissions"))
      ) {
        ((RoleImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("r")), "Role")).removePermission(permission, ((Entity) this.getTemplateParameters().get("r")));
      }
    } catch (Throwable t) {
      // In an owned transaction the executor handles the failure, and the caller gets a
      // DoNothingException instead of the original throwable.
      if (transactionStarted) {
        ownerExecutor.handleException(t);
        throw new DoNothingException();

      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;

      } else {
        throw new RuntimeException(t);
      }
    } finally {
      // The epilog runs whether or not an error occurred, but only for a session this method
      // opened.
      if (transactionStarted) {
        ownerExecutor.epilog(ownThreadSession);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController tac = templateActionController;
    // During an action, "name" and "r" are rebuilt from the action's string parameters through the
    // type converter. Otherwise the inherited parameters are used.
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
    return super.initTemplateParameters();
  }

  public static TemplateComponent getTemplateComponent(TBuilderContext tBuilderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      // A child component from the previous build with the same template name is reused. Only a
      // component without a parent is always created fresh.
      templateComponent = tBuilderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditRole_RootHtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditRole_RootHtmlTemplateComponent();
    }
    // Parameters are replaced on reused components too.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
