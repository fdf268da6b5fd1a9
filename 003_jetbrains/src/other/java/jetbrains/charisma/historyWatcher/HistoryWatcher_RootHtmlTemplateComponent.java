/*
 * Renders the HistoryWatcher page body for one issue. When the "issue" parameter holds an entity,
 * it builds and renders a child SecretIssueHistory_HtmlTemplateComponent named "sic" with that
 * issue; otherwise it writes a plain "Issue not found!" line. Parameters come from the action's
 * "issue" and "issueId" request values through initTemplateParameters. getIssue runs on entry and
 * from the "methodCall_getIssue" event, and reloads the issue by id inside a per-request
 * transaction. Both the render pass and the component-tree pass reuse an earlier child of the same
 * name while the builder context still holds one.
 */
package jetbrains.charisma.historyWatcher;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class HistoryWatcher_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * The overloads differ only in which of action controller and parent component they take, and
   * pass null to the superclass for the other. The map-only and parameterless forms fix the
   * template name to "HistoryWatcher".
   */
  public HistoryWatcher_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }


  public HistoryWatcher_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  public HistoryWatcher_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HistoryWatcher_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  public HistoryWatcher_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HistoryWatcher", templateParameters);
  }


  public HistoryWatcher_RootHtmlTemplateComponent() {
    super(null, null, "HistoryWatcher");
  }


  @Override
  protected void initEventHandlers() {
    // Exposes getIssue as an event whose path comes from this component's event path, so a request
    // can trigger the same reload that onEnter performs.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssue")) {
      @Override
      public void handle() {
        getIssue();
      }
    });
  }



  @Override
  protected void createExecutor() {
    // getIssue relies on this executor to open and close a transaction when the calling thread is
    // not already inside the executor's own session.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Runs the reload before rendering, so the template sees an issue that matches "issueId".
    getIssue();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Reads the parameter through the builder context's current component rather than through this
    // instance; a null issue selects the fallback text branch below.
    if (!(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) null))) {
      builderContext.appendIndent();

      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();

      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sic";
        // An earlier child stored under "sic" is reused with fresh parameters, which keeps its
        // state; a new one, with this component as parent, is created only when none exists.
        childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SecretIssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SecretIssueHistory_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("sic");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        // Registering the child lets the next pass find it again through
        // getOldChildTemplateComponent.
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();

    } else {
      builderContext.appendIndent();
      builderContext.append("Issue not found!");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Mirrors renderTemplate's child handling without writing output, so the tree holds the same
    // "sic" child that the render pass later looks up; with no issue, no child is added.
    if (!(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) null))) {

      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();

      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "sic";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SecretIssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child is created detached, with no parent and no
        // registration.
        childTemplateComponent = new SecretIssueHistory_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public  Entity getIssue() {
    ITransactionExecutor exec = executor;
    boolean useExec = false;
    // The caller's transaction is reused only when the thread-bound session is this executor's own
    // session. Otherwise prolog opens one, and useExec records that this method must start it,
    // handle failures and close it in finally.
    TransientStoreSession tran = ((TransientStoreSession) exec.getThreadSession());
    if (!(tran != null && tran == exec.getSession())) {
      useExec = true;
      tran = exec.prolog();
    }

    try {
      if (useExec) {
        exec.start();
      }

      // reload the issue when it is missing or does not match the requested id
      if ((EntityOperations.equals((Entity) getTemplateParameters().get("issue"), (Entity) null)) || (getTemplateParameters().get("issueId") != null && !((String) getTemplateParameters().get("issueId")).equalsIgnoreCase(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getId((Entity) getTemplateParameters().get("issue"))))) {
        // Example: with issueId "x-7" and a loaded issue whose id is "X-7", the case-insensitive
        // match keeps the current entity. An issueId of "x-8" replaces it with
        // IssueImpl.fromId("x-8"). A null issueId leaves a loaded issue unchanged.
        getTemplateParameters().put("issue", IssueImpl.fromId((String) getTemplateParameters().get("issueId")));
      }

      return ((Entity) getTemplateParameters().get("issue"));

    } catch (Throwable ex) {

      // When this method owns the transaction, the executor handles the failure and
      // DoNothingException is thrown instead. Inside a caller's transaction the error propagates,
      // wrapped in RuntimeException if it is checked.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw ((RuntimeException) ex);
        } else {
          throw new RuntimeException((Throwable) ex);
        }
      }

    } finally {

      if (useExec) {
        // epilog receives the session returned by prolog and runs on success and on failure, but
        // only when this method opened the session.
        exec.epilog(tran);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();

      // Both values are read from the action's request parameters and converted by the
      // "typeConvertManager" bean, the first to an Entity and the second to a String. Without an
      // action controller, the superclass supplies the parameters.
      MapSequence.fromMap(rootMap).put("issue", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) ((String) action.getActionParameters().get("issue")), Entity.class.getName())));
      MapSequence.fromMap(rootMap).put("issueId", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) ((String) action.getActionParameters().get("issueId")), "java.lang.String")));

      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Factory for embedding this page in another template. When a current component exists, it
   * reuses the old child registered under templateName, or else creates a new one with that
   * parent. In every case it replaces the component's parameters with the given map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new HistoryWatcher_RootHtmlTemplateComponent(currentTemplateComponent, templateName);

      }
    } else {
      templateComponent = new HistoryWatcher_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
