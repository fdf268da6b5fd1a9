/*
 * Registers the "EditGroup" page controller and, per request, builds its component tree: a
 * SmartAdmin layout wrapping the EditGroup root template component. Each action takes its id from
 * the "name" parameter and is created as transactional; when the root component denies access, the
 * requested URL is saved and no component is returned.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class EditGroup_RootHtmlTemplateController extends RootTemplateController {

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("EditGroup", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // The page accepts these three action parameters; "name" also serves as the id parameter.
      return new String[]{"name", "ug", "b"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditGroup";
      // capitalize leaves "EditGroup" unchanged, since its first letter is already upper case.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // Layout and root component share one parameter map: the layout is created with it, and
      // fillTemplateParameters fills it below.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root is nested inside the layout, and the layout, not the root, is what gets returned.
      TemplateComponent templateComponent = new EditGroup_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root must be the current component while its parameters are filled and access is
      // checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

  }

  public EditGroup_RootHtmlTemplateController() {
    super("EditGroup");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("name", idParameterValue);
    // Each call builds a new transactional Action whose id parameter named "name" carries the
    // given value.
    return new Action(windowId, this, idParameter, true);
  }

}
