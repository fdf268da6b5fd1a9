/*
 * Builds the ReleaseNotes HTML page for a folder. createAction puts the incoming id value into a
 * "folderId" IdParameter and returns a transactional Action. Action.createTemplateComponent nests
 * the root template component inside a ReleaseNotes layout component, and both share one parameter
 * map. It then pushes the template onto the builder context, fills the parameters and checks
 * access. It returns the layout when access is granted, or null after recording the requested URL
 * with the security navigator.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

public class ReleaseNotes_RootHtmlTemplateController extends RootTemplateController {
  public ReleaseNotes_RootHtmlTemplateController() {
    super("ReleaseNotes");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The raw id value from the request becomes the "folderId" parameter, which is also the first
    // name that getActionParameterNames lists.
    IdParameter idParameter = new IdParameter("folderId", idParameterValue);
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("ReleaseNotes", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"folderId", "q", "title", "token", "showDescription", "showComments"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ReleaseNotes";
      // Upper-cases only the first character and keeps the rest, so "ReleaseNotes" stays as it is
      // and "releaseNotes" would become "ReleaseNotes"; StringUtils.substring also accepts an
      // empty name without throwing.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout receives this map before it is filled, so it sees the values that
      // fillTemplateParameters later adds to the same map.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new ReleaseNotes_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("ReleaseNotes");
      TemplateComponent templateComponent = new ReleaseNotes_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push must come before fillTemplateParameters and hasAccess so that both run with this
      // component as the current one; the matching pop happens only on the granted branch.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
        // Rebuilds the request URL with "?" and the query string appended and hands it to the
        // security navigator; the null return then tells the caller no page was built.
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      } else {
        builderContext.popCurrentTemplateComponent();
        return layoutComponent;
      }
    }

    public boolean isStreamedOutput() {
      return true;
    }
  }
}
