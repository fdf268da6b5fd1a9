/*
 * Registers the HistoryWatcher page and builds its component tree for each request. createAction
 * wraps the incoming id value as the "issueId" parameter. The nested Action turns a request into a
 * SmartUI layout that contains a HistoryWatcher_RootHtmlTemplateComponent. It also declares which
 * request parameters the page accepts, sets the page title, and restricts access to users holding
 * the ADMIN_APP permission.
 */
package jetbrains.charisma.historyWatcher;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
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

public class HistoryWatcher_RootHtmlTemplateController extends RootTemplateController {

  public HistoryWatcher_RootHtmlTemplateController() {
    super("HistoryWatcher");
  }


  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The raw id value becomes the "issueId" action parameter, which the root component compares
    // against the loaded issue.
    IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    return new Action(windowId, this, idParameter);
  }


  private static class Action  extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("HistoryWatcher", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // These names match the keys that the root component's initTemplateParameters reads from the
      // action parameters.
      return new String[] {"issue", "issueId"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "HistoryWatcher";
      // Upper-cases only the first character, so "historyWatcher" would become "HistoryWatcher";
      // the name here already starts upper-case and stays unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      TemplateComponent templateComponent;
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      // The root component gets this action as controller, the layout as parent and a null
      // parameter map, so its parameters are filled by fillTemplateParameters below.
      templateComponent = new HistoryWatcher_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(((TemplateComponent) templateComponent));
      templateComponent.setRefName(rootTemplateName);
      // The root must be the builder's current component while its parameters are filled and its
      // access is checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      ((TemplateComponent) templateComponent).fillTemplateParameters(templateParameters, builderContext);
      if (!((TemplateComponent) templateComponent).hasAccess(builderContext)) {
        // A null result means the current user may not see the page.
        return null;
      }

      builderContext.popCurrentTemplateComponent();

      // Returns the layout rather than the root component, because the root is rendered as the
      // layout's nested component.
      return layoutComponent;
    }


    @Override
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Resolves the current resident as a User instance and checks ADMIN_APP against that same
      // user.
      return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }


    @Override
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "HistoryWatcher");
    }


  }

}
