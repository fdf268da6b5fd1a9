/*
 * Serves the SetUp page. Creating an action wraps a SetUp root component in the StandaloneSetup
 * layout and hands back the layout, with the root nested inside it. Access is granted only to
 * users holding the ADMIN_APP permission.
 */
package jetbrains.charisma.installation;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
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

public class SetUp_RootHtmlTemplateController extends RootTemplateController {

  public SetUp_RootHtmlTemplateController() {
    super("SetUp");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("SetUp", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "SetUp";
      // Upper-cases the first character and keeps the rest. For example, "SetUp" becomes "S" plus
      // "etUp", so the name is unchanged because S is already upper case.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new StandaloneSetup_LayoutComponent(this, templateParameters);
      // The layout's ref name is its own template name, and the root gets rootTemplateName below,
      // so each can be referred to by name.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("StandaloneSetup");

      TemplateComponent templateComponent = new SetUp_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // The root is pushed so that fillTemplateParameters and the access check see it as the
      // current component. The pop restores the stack before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      boolean controllerHasAccess = templateComponent.hasAccess(builderContext);
      if (!controllerHasAccess) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    /**
     * Access needs the current resident's User to hold ADMIN_APP, checked as that same resident;
     * the cast assumes a UserImpl.
     */
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }
  }
}
