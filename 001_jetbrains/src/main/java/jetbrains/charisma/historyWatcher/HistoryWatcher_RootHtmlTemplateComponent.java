/*
 * Renders an admin-only page showing the history of one issue by nesting a child component under
 * the ref name "sic" and handing it the resolved issue. Request values "issue" and "issueId" are
 * converted into template parameters by initTemplateParameters. onEnter then calls getIssue, which
 * reloads the issue from its id when the two disagree. Both renderTemplate and
 * doBuildComponentTree read that parameter back from the builder context's current component. When
 * the issue is missing, rendering writes a plain "Issue not found!" message and the component tree
 * gets no child.
 */
package jetbrains.charisma.historyWatcher;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class HistoryWatcher_RootHtmlTemplateComponent extends TemplateComponent {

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

  /**
   * With no parent and no action controller, the template name falls back to "HistoryWatcher", the
   * same name the controller uses.
   */
  public HistoryWatcher_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HistoryWatcher", templateParameters);
  }

  public HistoryWatcher_RootHtmlTemplateComponent() {
    super(null, null, "HistoryWatcher");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Sets the title the surrounding layout shows for this page.
    MapSequence.fromMap(templateParameters).put("title", "HistoryWatcher");
  }

  /**
   * Access is granted only when the current user holds the application-wide admin permission; the
   * user is checked against their own residence.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * Resolving the issue here writes the result back into the template parameters, so both
   * rendering passes see the corrected entity.
   */
  protected void onEnter() {
    this.getIssue();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The issue is read from whichever component the builder context marks as current, not from
    // this instance's own map.
    if (!EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sic";
        // An existing child named "sic" from an earlier build is reused with fresh parameters;
        // only when none exists is a new one created.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SecretIssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built unparented, and its parameters are set
        // afterwards rather than passed in.
        childTemplateComponent = new SecretIssueHistory_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("sic");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child renders into the same builder context, so its output follows directly in this
      // page's text.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      builderContext.append("Issue not found!");
    }
  }

  /**
   * Mirrors renderTemplate's choice of child, but only registers and builds the component tree. It
   * writes no text, and with a missing issue it adds nothing.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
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
        childTemplateComponent = new SecretIssueHistory_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  public Entity getIssue() {
    // The issue is reloaded from "issueId" when no issue entity is set. It is also reloaded when
    // an id is given that differs, ignoring case, from the loaded issue's id. For example, an
    // "issueId" of "ABC-2" with an entity whose id is "ABC-1" triggers a reload.
    if (EntityOperations.equals((Entity)this.getTemplateParameters().get("issue"), null) || this.getTemplateParameters().get("issueId") != null && !(((String)this.getTemplateParameters().get("issueId"))).equalsIgnoreCase(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).getId((Entity)this.getTemplateParameters().get("issue")))) {
      this.getTemplateParameters().put("issue", (IssueImpl.fromId(((String)this.getTemplateParameters().get("issueId")))));
    }
    return (Entity)this.getTemplateParameters().get("issue");
  }

  protected Map<String, Object> initTemplateParameters() {
    // Only a component built for a request action has raw request parameters to convert; otherwise
    // the superclass supplies the parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // The string request value is turned into an entity by the shared type converter bean,
      // looked up by the entity class name.
      MapSequence.fromMap(rootMap).put("issue", (((Entity)(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(
        (String)action.getActionParameters().get("issue"), Entity.class.getName())))));
      MapSequence.fromMap(rootMap).put("issueId", (((String)(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(
        (String)action.getActionParameters().get("issueId"), String.class.getName())))));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

}
