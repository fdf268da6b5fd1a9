/*
 * Serves the "EditProject" page, whose actions are keyed by a "shortName" id parameter. Each
 * action nests an EditProject root component inside a SmartAdmin layout, fills the layout's
 * parameters such as the page title, and checks access against the root component's "p" parameter.
 * The root component must be current in the builder context while parameters are filled and access
 * is checked, because both read it through getCurrentTemplateComponent.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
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

public class EditProject_RootHtmlTemplateController extends RootTemplateController {

  public EditProject_RootHtmlTemplateController() {
    super("EditProject");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The incoming id value is bound under the name "shortName".
    IdParameter idParameter = new IdParameter("shortName",idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter){
      super("EditProject", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These are the names accepted as action parameters: "p", "shortName" and "isNew".
      return new String[] {"p", "shortName", "isNew"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditProject";
      // Upper-cases the first character, for example "editProject" becomes "EditProject", while
      // the literal here is already capitalised.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This single map is handed to the layout and then filled through the root component, so the
      // layout sees values such as "title".
      Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new EditProject_RootHtmlTemplateComponent(this,layoutComponent,rootTemplateName,null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push makes the root component current, so fillParameters and hasAccess read its "p"
      // parameter.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied, null is returned instead of the layout, before the pop below runs.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    public boolean hasAccess(final Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Grants access when the Project persistent class allows UPDATE on "p". Otherwise the result
      // is the entity's "isImporting" flag, which is read only when that check fails.
      return (((ProjectImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "Project")).isAccessible(OperationImpl.UPDATE, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))) || (Boolean)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "isImporting", Boolean.class, null);
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Sets "title" to "Project: " followed by the name, for example "Project: Alpha", or
      // "Project: <undefined>" when the name is unset, and to plain "Project" when "p" is null.
      MapSequence.<String, Object>fromMap(templateParameters).put("title", (!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) ? "Project: " + PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>") : "Project"));
    }
  }

}
