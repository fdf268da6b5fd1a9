/*
 * Builds the "Light" page for each request. The controller creates an Action with no id parameter.
 * The action assembles a Light_LayoutComponent that wraps a Light_RootHtmlTemplateComponent, and
 * it gives up on the page when the current user lacks READ_ISSUE permission. The action also
 * declares "p" as its single request parameter and fills the layout-level title and body class.
 */
package jetbrains.charisma.smartui.light;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

public class Light_RootHtmlTemplateController extends RootTemplateController {
  public Light_RootHtmlTemplateController() {
    super("Light");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The light page takes no id parameter, so every action gets a null IdParameter and windowId
    // is the only per-request value passed along.
    final IdParameter idParameter;
    idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Light", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // "p" is the only action parameter. Light_RootHtmlTemplateComponent parses it in
      // initTemplateParameters as the paging offset.
      return new String[] {"p"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Light";
      // Only the first character is upper-cased, so "Light" stays "Light". This is the name
      // used for the current template and the component's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The same templateParameters map given to the layout is later passed to the template
      // component's fillTemplateParameters.
      LayoutComponent layoutComponent = new Light_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Light");
      TemplateComponent templateComponent = new Light_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed before parameters are filled and access is checked, so anything
      // reading builderContext's current template component during those calls finds this one. It
      // is popped only once access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // Returning null means no page is built when the template's access check fails.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    @Override
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // The current resident is used twice: once to get its User instance and once as the user
      // whose READ_ISSUE permission is checked.
      return (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident());
    }

    @Override
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // title is the application name of the centralManager bean, and bodyClassName is fixed to
      // "lightWeight".
      MapSequence.fromMap(templateParameters).put("title", ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
      MapSequence.fromMap(templateParameters).put("bodyClassName", "lightWeight");
    }
  }
}
