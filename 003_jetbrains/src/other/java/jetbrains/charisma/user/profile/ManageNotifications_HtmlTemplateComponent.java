/*
 * Renders a user's notification settings as an HTML table holding up to two
 * WatchFolderNotifications child components, one for the user's tags and one for their saved
 * queries. initTemplateVariables loads the "tags" and "savedQueries" lists from the "user"
 * template parameter, and onEnter defaults "canEdit" to false. renderTemplate and
 * doBuildComponentTree then add a child for each list that is non-empty, reusing an earlier child
 * of the same name ("t" or "sq") when the builder context still holds one. Registered event
 * handlers call getTagsNumber and getSavedSearchesNumber, which build count labels such as "3
 * tags" inside a transaction that they open only when the thread lacks the executor's session.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class ManageNotifications_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors forward to TemplateComponent; those that take a parent component but no
   * controller pass null for the controller, and vice versa.
   */
  public ManageNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither a parent nor a controller, the component falls back to the template name
   * "ManageNotifications".
   */
  public ManageNotifications_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ManageNotifications", templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent() {
    super(null, null, "ManageNotifications");
  }

  /**
   * Each handler is keyed by an event path built from the method name; it calls the counting
   * method and discards the returned string.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getTagsNumber")) {
      public void handle() {
        ManageNotifications_HtmlTemplateComponent.this.getTagsNumber();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getSavedSearchesNumber")) {
      public void handle() {
        ManageNotifications_HtmlTemplateComponent.this.getSavedSearchesNumber();
      }
    });
  }

  protected void createExecutor() {
    // The counting methods read this executor to compare its session with the thread's and, when
    // they differ, to open and close their own transaction.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Both lists come from the "user" entity in the current component's parameters, so that
   * parameter must be set before rendering; rendering, tree building and the counters all read
   * these variables back.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("tags", IssueTagImpl.getTags(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    getTemplateVariables().put("savedQueries", SavedQueryImpl.getSavedQueries(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
  }

  /**
   * Rendering computes "disabled" by unboxing and negating "canEdit", so a missing value would
   * throw a NullPointerException; defaulting it to false here prevents that.
   */
  protected void onEnter() {
    {
      if ((this.getTemplateParameters().get("canEdit") == null)) {
        this.getTemplateParameters().put("canEdit", false);
      }
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"table manageNotifications\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The empty then-branch is how an empty tag list skips the whole tag section.
      if ((Boolean) QueryOperations.isEmpty(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("tags")))) {
      } else {
        builderContext.appendIndent();
        // Emits only an indented blank line ahead of the tag child's output.
        builderContext.append("");
        builderContext.appendNewLine();
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        {
          childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
          childTemplateParameters.put("name", "Tags");
          // "disabled" is the inverse of "canEdit", so a read-only view (the default) disables the
          // child's controls.
          childTemplateParameters.put("disabled", !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canEdit")));
          childTemplateParameters.put("watchFolders", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("tags"));
          // Tags receive the notification rule types without the first one, while saved searches
          // receive the full sequence; for example, if the types are [A, B, C], the tag child gets
          // [B, C].
          childTemplateParameters.put("ruleTypes", Sequence.fromIterable(RuleType.getNotificationRuleTypes()).skip(1));
        }
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        // Inside a parent, a child left from an earlier build under "t" is reused and given the
        // fresh parameters; otherwise a new child is created with them.
        if (currentTemplateComponent != null) {
          String childTemplateName = "t";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is standalone, so its parameters are applied
          // through the setter instead of the constructor.
          childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set in every branch, so a standalone child carries "t" as well.
        childTemplateComponent.setRefName("t");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // The child is registered under its own template name, which is "t" for a newly created
          // child.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child renders into the same builder context, so its markup lands inside this table.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    {
      if ((Boolean) QueryOperations.isEmpty(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("savedQueries")))) {
      } else {
        // A spacer row spanning six columns precedes the saved-search section whenever saved
        // queries exist, even when no tag section was rendered above it.
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td colspan=\"6\" class=\"light\">&nbsp;</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        {
          childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
          childTemplateParameters.put("name", "Saved searches");
          childTemplateParameters.put("disabled", !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canEdit")));
          childTemplateParameters.put("watchFolders", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("savedQueries"));
          // Unlike the tag child, saved searches get every notification rule type.
          childTemplateParameters.put("ruleTypes", RuleType.getNotificationRuleTypes());
        }
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The name "sq" keeps this child separate from the tag child when an earlier child is
          // looked up for reuse.
          String childTemplateName = "sq";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("sq");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Rendering the child here places its rows after the spacer and before the closing tag.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's conditions, child names and parameters but emits no markup, building
   * only the child component tree; the two methods must stay in step so that both produce the same
   * children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      if ((Boolean) QueryOperations.isEmpty(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("tags")))) {
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        {
          childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
          childTemplateParameters.put("name", "Tags");
          childTemplateParameters.put("disabled", !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canEdit")));
          childTemplateParameters.put("watchFolders", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("tags"));
          childTemplateParameters.put("ruleTypes", Sequence.fromIterable(RuleType.getNotificationRuleTypes()).skip(1));
        }
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "t";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // In this pass the child is attached to the parent in both the reuse and the create
          // branch.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is built from the parameter map alone, gets the
          // default template name and is attached to no parent.
          childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the child's own tree building rather than rendering it.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      if ((Boolean) QueryOperations.isEmpty(((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("savedQueries")))) {
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        {
          childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
          childTemplateParameters.put("name", "Saved searches");
          childTemplateParameters.put("disabled", !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canEdit")));
          childTemplateParameters.put("watchFolders", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("savedQueries"));
          childTemplateParameters.put("ruleTypes", RuleType.getNotificationRuleTypes());
        }
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "sq";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(childTemplateParameters);
        }
        // The saved-search child is built the same way as the tag child, under the name "sq".
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public String getTagsNumber() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If the thread has no session, or one that differs from the executor's, the executor opens
    // its own through prolog and start; useExec then routes failures and cleanup through the
    // executor.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      StringBuilder builder = new StringBuilder();
      // Zero tags gives an empty string, one gives "1 tag", and three give "3 tags".
      int count = QueryOperations.getSize(((Iterable) getTemplateVariables().get("tags")));
      if (count > 0) {
        builder.append(count);
        builder.append(" tag");
        if (count != 1) {
          builder.append("s");
        }
      }
      return builder.toString();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog ran, so an inherited session is never closed here.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Follows the same transaction pattern as getTagsNumber, but counts the "savedQueries" variable.
   */
  public String getSavedSearchesNumber() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      StringBuilder builder = new StringBuilder();
      // Zero gives "", one gives "1 saved search", and two give "2 saved searches".
      int count = QueryOperations.getSize(((Iterable) getTemplateVariables().get("savedQueries")));
      if (count > 0) {
        builder.append(count);
        builder.append(" saved search");
        if (count != 1) {
          builder.append("es");
        }
      }
      return builder.toString();
    } catch (Throwable ex) {
      // Failures are handled just as in getTagsNumber: passed to the executor when it owns the
      // transaction, rethrown or wrapped otherwise.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Static factory that reuses an earlier child under templateName when a current component exists
   * and otherwise creates one; a component made without a context gets the default template name.
   * The given parameters are applied in every case, replacing those of a reused instance.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ManageNotifications_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ManageNotifications_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
