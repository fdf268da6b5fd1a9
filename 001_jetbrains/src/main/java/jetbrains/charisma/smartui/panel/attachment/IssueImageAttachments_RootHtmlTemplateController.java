/*
 * Serves the IssueImageAttachments page as a root controller. createAction builds an Action, which
 * declares issue as its only request parameter. When asked for its component, the Action wraps a
 * new IssueImageAttachments component in the Light layout, lets that component fill the layout's
 * parameters and then checks access. The layout, not the inner component, is what gets returned
 * for rendering.
 */
package jetbrains.charisma.smartui.panel.attachment;

import org.apache.commons.lang.StringUtils;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.light.Light_LayoutComponent;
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

public class IssueImageAttachments_RootHtmlTemplateController extends RootTemplateController {
  public IssueImageAttachments_RootHtmlTemplateController() {
    super("IssueImageAttachments");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The incoming idParameterValue is ignored: every action gets a null IdParameter and runs as
    // transactional.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("IssueImageAttachments", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueImageAttachments";
      // Upper-cases the first letter of the template name; IssueImageAttachments already starts
      // with a capital, so the name stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent;
      layoutComponent = new Light_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Light");
      // Template parameters are null here; the component's initTemplateParameters override builds
      // the issue entry from this action's parameters.
      TemplateComponent templateComponent = new IssueImageAttachments_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      // fillLayoutParameters reads the issue through builderContext.getCurrentTemplateComponent,
      // so the component is pushed before the parameters are filled.
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied, the full request URL with its query string is saved through the
      // securityNavigator bean, and null is returned instead of a component.
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
