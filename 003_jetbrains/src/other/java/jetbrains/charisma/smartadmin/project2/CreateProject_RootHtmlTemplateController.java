/*
 * Handles requests for the CreateProject page. createAction makes an Action, and the Action builds
 * the SmartAdmin layout with a CreateProject_RootHtmlTemplateComponent nested inside it. The page
 * component is made the builder context's current component while its parameters are filled and
 * its access is checked, and it is popped before the layout is returned. Access requires the
 * CREATE_PROJECT permission.
 */
package jetbrains.charisma.smartadmin.project2;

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

@SuppressWarnings(value = {"unused"})
public class CreateProject_RootHtmlTemplateController extends RootTemplateController {

  public CreateProject_RootHtmlTemplateController() {
    super("CreateProject");
  }

  // The id parameter value is not used; every action is built with a null IdParameter.
  public ActionController createAction(String idParameterValue, String requestId) {
    IdParameter idParameter = null;
    ActionController result = new Action(requestId, this, idParameter);
    return result;
  }

  private static class Action extends TemplateActionController {

    public Action(String requestId, ActionFactory actionFactory, IdParameter idParameter) {
      super("CreateProject", requestId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * Returns the layout rather than the page component as the root; the page sits inside it
     * through setNestedTemplateComponent. Returns null when access is denied.
     */
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String currentTemplateName = "CreateProject";
      // The first character is upper-cased and the rest is kept, so "CreateProject" stays as is. That
      // value is used as both the template name and the ref name.
      currentTemplateName = StringUtils.capitalize(currentTemplateName);
      builderContext.setCurrentTemplateName(currentTemplateName);
      Map<String, Object> builderTimeMap = MapSequence.fromMap(new HashMap<String, Object>());

      // The builder-time map starts empty and is shared by the layout and by
      // fillTemplateParameters below.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, builderTimeMap);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new CreateProject_RootHtmlTemplateComponent(this, layoutComponent, currentTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(currentTemplateName);
      // Pushing the page component before fillTemplateParameters makes it the context's current
      // component while its parameters are filled and its access is checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(builderTimeMap, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }

      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    /**
     * Same permission check as the save handler's guard. The builder map and the context are not
     * consulted.
     */
    public boolean hasAccess(Map<String, Object> builderTimeMap, TBuilderContext builderContext) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident());
    }

  }
}
