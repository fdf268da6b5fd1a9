/*
 * Renders the page for an issue tag by nesting an Issues component that lists the tag's issues.
 * onEnter resolves the id parameter to an IssueTag entity and keeps it in a field. Page layout,
 * rendering and tree building all read that field. The rendering and tree-building paths give the
 * Issues child the same four parameters and reuse the child from the previous build when one
 * exists. Under an action, id, p and q are converted from the action's string parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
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

public class Tag_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Written only by onEnter. It stays null until onEnter runs, and fillLayoutParameters and both
   * child builders pass on whatever value it holds.
   */
  private Entity tag;

  public Tag_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Tag_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Tag_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Tag_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Tag_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Tag", templateParameters);
  }

  public Tag_RootHtmlTemplateComponent() {
    super(null, null, "Tag");
  }

  /**
   * The page title combines the tag, the current component's q parameter and the application name
   * from the centralManager bean. The folderId comes from the tag.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", SpecialFolders.getPageTitle(this.tag, (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"), ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    MapSequence.fromMap(templateParameters).put("folderId", SpecialFolders.getFqFolderId(this.tag));
  }

  /**
   * Allows the page if the current user holds READ_ISSUE or CREATE_ISSUE. The CREATE_ISSUE check
   * repeats the user lookup and runs only when READ_ISSUE is missing.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // Finds the tag by the id template parameter; the next line narrows it to the IssueTag type
    // before it is stored.
    Entity tag = IssueTagImpl.findById((String) this.getTemplateParameters().get("id"));
    this.tag = DnqUtils.as(tag, "IssueTag");
  }

  /**
   * Output is one line: an indent, the inline Issues child, then a newline.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
    }

    {
      // Rebuilt on each call, so a reused child always receives the current p and q. issueFolder
      // is the tag resolved in onEnter, and f is fixed at false.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("f", false);
      // The cast lets a missing p through as null.
      childTemplateParameters.put("p", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      childTemplateParameters.put("issueFolder", this.tag);
      childTemplateParameters.put("q", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "Issues";
        // Uses the Issues child from the previous build if one exists and only replaces its
        // parameters, so the same child object carries over between renders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Issues_RootHtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child has no controller, parent or name.
        childTemplateComponent = new Issues_RootHtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("Issues");
      {
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          // The child is attached under its template name before it is built.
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
   * Prepares the same Issues child with the same parameters as renderTemplate but writes no text
   * and sets no ref name. With no current component it uses the map-only constructor, and it
   * builds the tree rather than rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("f", false);
      childTemplateParameters.put("p", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      childTemplateParameters.put("issueFolder", this.tag);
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
   * With an action, the string action parameters id, p and q are converted by the
   * typeConvertManager bean to String, Integer and String. Without an action, the superclass
   * provides the parameters.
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
