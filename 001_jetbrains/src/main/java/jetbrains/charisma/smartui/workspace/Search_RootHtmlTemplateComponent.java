/*
 * Renders the search page for a saved query by nesting an Issues component that lists that query's
 * issues. onEnter resolves the id parameter to a SavedQuery entity and keeps it in a field.
 * fillLayoutParameters, renderTemplate and doBuildComponentTree then read that field. Both
 * child-building methods give the Issues child the same four parameters (f, p, issueFolder, q),
 * and each reuses the child left from the previous build when one exists. When the component is
 * driven by an action, its id, p and q parameters come from the action's string parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

public class Search_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only in onEnter. Every other method that reads it sees whatever onEnter last stored, which
   * is null before onEnter has run.
   */
  private Entity savedQuery;

  public Search_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Search_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Search_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Search_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Search_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Search", templateParameters);
  }

  public Search_RootHtmlTemplateComponent() {
    super(null, null, "Search");
  }

  /**
   * The title comes from the saved query, the current component's q parameter and the application
   * name from the centralManager bean. The folderId comes from the saved query alone.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", SpecialFolders.getPageTitle(this.savedQuery, (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"), ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    MapSequence.fromMap(templateParameters).put("folderId", SpecialFolders.getFqFolderId(this.savedQuery));
  }

  /**
   * Grants access when the current user has READ_ISSUE or CREATE_ISSUE. The user is looked up
   * again for the second check, which runs only when the first one returns false.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // Looks up the entity by the id template parameter; the next line narrows it to the SavedQuery
    // type before it is stored.
    Entity sQ = SavedQueryImpl.findById((String) this.getTemplateParameters().get("id"));
    this.savedQuery = DnqUtils.as(sQ, "SavedQuery");
  }

  /**
   * Writes an indent, builds the Issues child inline, then ends the line.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
    }

    {
      // A new map is built on every pass, so a reused child gets the current p and q instead of
      // its earlier values. f is always false here.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("f", false);
      // A missing p reaches the child as a null Integer, because the cast does not reject null.
      childTemplateParameters.put("p", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      childTemplateParameters.put("issueFolder", this.savedQuery);
      childTemplateParameters.put("q", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Issues";
        // Reuses the Issues child from the previous build when there is one and only replaces its
        // parameters, so the child object is kept across rerenders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Issues_RootHtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created with no controller, parent or name.
        childTemplateComponent = new Issues_RootHtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("Issues");
      {
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          // Registers the child under its template name before it is built.
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    {
      builderContext.appendNewLine();
    }
  }

  /**
   * Sets up the same Issues child with the same parameters as renderTemplate but writes no text
   * and sets no ref name. With no current component it uses the map-only constructor, and it
   * builds the tree rather than rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("f", false);
      childTemplateParameters.put("p", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      childTemplateParameters.put("issueFolder", this.savedQuery);
      childTemplateParameters.put("q", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Issues";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Issues_RootHtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Issues_RootHtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Under an action, the id, p and q action parameters arrive as strings and are converted by the
   * typeConvertManager bean to String, Integer and String. A p that does not convert leaves the
   * child with whatever that conversion returns. Without an action, the superclass supplies the
   * parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("id", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("id"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("p", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
