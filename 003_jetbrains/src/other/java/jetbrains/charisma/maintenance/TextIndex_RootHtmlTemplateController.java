/*
 * Declares the "TextIndex" admin page, titled "Text Index Settings" and rendered in the SmartAdmin
 * layout for users with the ADMIN_APP permission. Every createAction call, whatever the name,
 * yields a new Action with a null id parameter. Its createTemplateComponent places a
 * TextIndex_RootHtmlTemplateComponent inside a SmartAdmin_LayoutComponent and fills the shared
 * parameters while the inner component is current on the builder context. It returns the layout,
 * or null if the inner component refuses access.
 */
package jetbrains.charisma.maintenance;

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

public class TextIndex_RootHtmlTemplateController extends RootTemplateController {
  public TextIndex_RootHtmlTemplateController() {
    super("TextIndex");
  }
  public ActionController createAction(String actionName, String windowId) {
    IdParameter idParameter = null;
    return new TextIndex_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("TextIndex", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "TextIndex";
      // Capitalizes the first letter only. "TextIndex" stays as it is, whereas "textIndex" would
      // become "TextIndex".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This map is shared between the layout and the nested component, so the parameters filled
      // below are visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      // The layout's ref name is its own template name, and the builder records "SmartAdmin" as
      // the current layout name.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new TextIndex_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed so that the fill step runs with this component as the current one. The matching pop
      // happens only when access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
    /**
     * Grants access only if the resident current user, seen through the User persistent class, has
     * ADMIN_APP.
     */
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "Text Index Settings");
    }
  }
}
