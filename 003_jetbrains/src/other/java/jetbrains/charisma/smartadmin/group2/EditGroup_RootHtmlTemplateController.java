/*
 * Serves the "EditGroup" admin page. createAction turns the request id value into a "name"
 * parameter and hands it to a private Action. That Action builds the SmartAdmin layout, nests the
 * EditGroup root component inside it and fills that component's parameters. Access requires the
 * current user to hold the UPDATE_USERGROUP permission, and the page title comes from the group
 * name.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class EditGroup_RootHtmlTemplateController extends RootTemplateController {
  public EditGroup_RootHtmlTemplateController() {
    super("EditGroup");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("name", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EditGroup", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // Parameter names the action reads for this page: the group name, the "ug" group entity and
      // "tab".
      return new String[]{"name", "ug", "tab"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditGroup";
      // The first letter is uppercased, so "EditGroup" stays "EditGroup"; that value is
      // used as both the template name and the ref name.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout and the nested root component share this one parameter map, which
      // fillTemplateParameters fills below.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new EditGroup_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component is pushed before its parameters are filled, so code reading the current
      // template component sees it. It is popped only when access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // Returning null here means no layout is returned, so nothing is built for this page.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    @Override
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_USERGROUP, CurrentUserResidence.getResident());
    }

    @Override
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // The title is "Group: " plus the name when the name is non-empty; for example "Devs" gives
      // "Group: Devs", and a null or empty name gives just "Group".
      MapSequence.fromMap(templateParameters).put("title", (StringUtils.isNotEmpty(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))) ? "Group: " + ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")) : "Group"));
    }
  }
}
