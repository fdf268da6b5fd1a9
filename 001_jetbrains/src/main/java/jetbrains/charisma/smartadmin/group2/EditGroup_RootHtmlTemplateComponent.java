/*
 * Builds the group edit page. onEnter resolves the group into the "ug" parameter, and doHasAccess
 * limits the page to users with the UPDATE_USERGROUP permission. renderTemplate writes a panel div
 * that holds two child components, main properties and roles, and both receive the same "ug".
 * doBuildComponentTree repeats the child setup without writing markup, so the component tree
 * matches the rendered page. When the page is entered through an action, initTemplateParameters
 * converts the request's "name" and "ug" strings into the starting parameters.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Page editing a user group: its main properties and its roles. The group comes as "ug" or is found
 * by its "name"; the all-users group answers to its localized name.
 */
public class EditGroup_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller, parent, name and parameters they supply;
   * the rest go to the superclass as null.
   */
  public EditGroup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditGroup_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGroup_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with the fixed template name "EditGroup".
   */
  public EditGroup_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGroup", templateParameters);
  }

  public EditGroup_RootHtmlTemplateComponent() {
    super(null, null, "EditGroup");
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Checks the current resident's permission, looking up the resident once for the UserImpl
    // behaviour and once as the entity argument.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_USERGROUP, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    String name = (String) getTemplateParameters().get("name");
    // A "ug" that is already set wins; only when it is absent and a name is given is the group
    // looked up, the localized all-users name picking the all-users group and any other name going
    // to findUserGroup.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("ug"), null) && name != null) {
      getTemplateParameters().put("ug", (name.equals(UserGroupImpl.getAllUsersGroupNameInLocale()) ? UserGroupImpl.getAllUsersGroup() : UserGroupImpl.findUserGroup(name)));
    }
    // When neither route finds a group the page fails; with no name the message reads "Group null
    // is not found".
    if (EntityOperations.equals((Entity) getTemplateParameters().get("ug"), null)) {
      throw new PageNotFoundException("Group " + name + " is not found");
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel id comes from ParameterUtil for "id", with the panel's full labeled input name as
    // the second argument; the same id is then set as the refresh element.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroupPanel"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // cn carries this component's ref path for editGroupPanel, tying the div to the component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editGroupPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroupPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    {
      // Each child gets a fresh map holding only "ug", so children never see "name" or this page's
      // other parameters.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("ug", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child left from the previous build under the same name is
      // reused with new parameters, or else created, and is then registered under its template
      // name; without one, the child is built detached with null parent and name.
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("EditGroupMain");
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditGroupMain_HtmlTemplateComponent(currentTemplateComponent, "EditGroupMain", childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditGroupMain_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Set after the branch, so reused and new children both carry the ref name.
      childTemplateComponent.setRefName("EditGroupMain");
      // Renders into the same context, so the child's markup lands inside the open div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // Same steps for the roles child; because it comes second, its markup follows the main
      // properties.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("ug", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("EditGroupRoles");
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditGroupRoles_HtmlTemplateComponent(currentTemplateComponent, "EditGroupRoles", childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditGroupRoles_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditGroupRoles");
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The div is closed only after both children are built, which keeps them inside the panel.
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's child setup but calls buildComponentTree, registering the same two
   * children with the same names and "ug" without writing markup; a change to the children in one
   * method must also be made in the other.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("ug", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("EditGroupMain");
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditGroupMain_HtmlTemplateComponent(currentTemplateComponent, "EditGroupMain", childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditGroupMain_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditGroupMain");
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("ug", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("EditGroupRoles");
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditGroupRoles_HtmlTemplateComponent(currentTemplateComponent, "EditGroupRoles", childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditGroupRoles_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditGroupRoles");
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected Map<String, Object> initTemplateParameters() {
    // Parameters are read from the action only when a controller is present; otherwise the
    // superclass supplies them.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // The raw "name" string is converted as a String by the typeConvertManager bean.
      MapSequence.fromMap(rootMap).put("name", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("name"), String.class.getName())));
      // "ug" is converted to an Entity; if that yields none, onEnter falls back to the name
      // lookup.
      MapSequence.fromMap(rootMap).put("ug", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("ug"), Entity.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
