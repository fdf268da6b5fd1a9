/*
 * Serves the "EntityBrowser" root page: createAction returns an Action, and that Action builds the
 * SmartAdmin layout, nests an EntityBrowser component inside it, and returns the layout.
 * Parameters are filled while the nested component is pushed as the current one, and access is
 * checked before it is popped. Access needs the ADMIN_APP permission of the current user; the page
 * title is "Entity Browser".
 */
package jetbrains.charisma.smartui.entityBrowser;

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

public class EntityBrowser_RootHtmlTemplateController extends RootTemplateController {

  public EntityBrowser_RootHtmlTemplateController() {
    super("EntityBrowser");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // idParameterValue is not read; each action is created with a null id parameter.
    IdParameter idParameter = null;
    return new jetbrains.charisma.smartui.entityBrowser.EntityBrowser_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EntityBrowser", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EntityBrowser";
      // Upper-cases the first character and keeps the rest: "EntityBrowser" stays "EntityBrowser".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The layout and fillTemplateParameters share this one map, so the title written by
      // fillParameters reaches the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new jetbrains.charisma.smartui.entityBrowser.EntityBrowser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed so that fillTemplateParameters and hasAccess see this component as the current one;
      // on denied access the method returns null before the pop.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
    
    @Override
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Looks up the persistent "User" for the current resident and asks whether that user has
      // ADMIN_APP permission.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }

    @Override
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "Entity Browser");
    }
  }
}
