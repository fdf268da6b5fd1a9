/*
 * Serves the ReleaseNotes page: createAction turns the URL id value into a projectKey parameter
 * and wraps it in an Action. Its createTemplateComponent builds a layout component and nests the
 * root release-notes template component inside it, with one parameter map shared between them.
 * Access requires the current user to hold READ_ISSUE, output is streamed, and the page title is
 * derived from the query parameter q and the application name.
 */
package jetbrains.charisma.smartui.releaseNotes;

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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

public class ReleaseNotes_RootHtmlTemplateController extends RootTemplateController {

  public ReleaseNotes_RootHtmlTemplateController() {
    super("ReleaseNotes");
  }

  /**
   * Each call builds a new Action bound to the given window, carrying the id value as projectKey.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("projectKey", idParameterValue);
    return new ReleaseNotes_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("ReleaseNotes", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These four names are the request parameters the action accepts; title is also computed in
      // fillParameters.
      return new String[]{"projectKey", "q", "title", "token"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ReleaseNotes";
      // The first character is upper-cased, so "ReleaseNotes" stays "ReleaseNotes". That value
      // is used as both the template name and the ref name below.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map is handed to the layout and later to fillTemplateParameters, so values put
      // there are visible to the layout as well.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new ReleaseNotes_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("ReleaseNotes");
      TemplateComponent templateComponent = new ReleaseNotes_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component has to be current on the builder context while its parameters are
      // filled and its access is checked; it is popped before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        // A null result means the access check failed, and no page is built.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    public boolean isStreamedOutput() {
      return true;
    }

    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Access is granted only when the current resident user holds READ_ISSUE.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // q comes from the current template component's parameters and is trimmed. A non-blank q
      // such as "  fixed in 2.0 " gives "fixed in 2.0 | " followed by the application name. A
      // blank or missing q, which StringUtils treats as empty, leaves just the application name.
      MapSequence.fromMap(templateParameters).put("title", (StringUtils.isNotEmpty(StringUtils.trim((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"))) ? StringUtils.trim((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")) + " | " : "") + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    }
  }

}
