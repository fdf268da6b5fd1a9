/*
 * Renders a printable HTML list of issues. onEnter picks the search request, falling back to the
 * current user's. When "projectKey" is given, it finds the project with a read-issue check. It
 * then runs the search into "filterData" and builds "title". renderTemplate and
 * doBuildComponentTree walk the same issue query, capped at "maxExportItems", and build one
 * "PrintListContent" child per issue; only renderTemplate emits markup. State moves through
 * template variables and through the "projectKey" and "q" parameters that initTemplateParameters
 * takes from the action.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssues_RootHtmlTemplateComponent extends TemplateComponent {
  public PrintIssues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or action, the template name is fixed to "PrintIssues".
   */
  public PrintIssues_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssues", templateParameters);
  }

  public PrintIssues_RootHtmlTemplateComponent() {
    super(null, null, "PrintIssues");
  }


  @Override
  protected void createExecutor() {
    // The base class uses this executor to run the component's work for the request.
    executor = new PerRequestTransactionExecutor();
  }


  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }


  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The flag is put under this key on each init; nothing in this class reads it.
    getTemplateVariables().put("descriptionExpanded", true);
  }


  @Override
  protected void onEnter() {
    // A search request that is already present is kept; only when none is present is the one
    // stored for the current user used.
    if (EntityOperations.equals(((Entity)getTemplateVariables().get("searchRequest")), null)) {
      getTemplateVariables().put("searchRequest", SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()));
    }
    // The wrapper lets the anonymous closure below read the project after it is assigned. The
    // project stays null when "projectKey" is empty, and the search and the title treat null as
    // "no project".
    final Wrappers._T<Entity> project = new Wrappers._T<Entity>(null);
    if (StringUtils.isNotEmpty(((String)getTemplateParameters().get("projectKey")))) {
      project.value = ProjectImpl.findProjectSecured(((String)getTemplateParameters().get("projectKey")), PermissionImpl.READ_ISSUE);
      // The closure reports whether the secured lookup found the project. The message carries the
      // key, e.g. key "ABC" gives "Project with key [ABC] is not found.".
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

        public Boolean invoke() {
          return !(EntityOperations.equals(project.value, null));
        }
      }, "Project with key [" + ((String)getTemplateParameters().get("projectKey")) + "] is not found.");
    }
    // The search runs on the persistent-class instance of the search request, with the project
    // (possibly null), the raw "q" and the request itself. Both render passes read the resulting
    // FilterData from "filterData".
    getTemplateVariables().put("filterData", ((SearchRequestImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateVariables().get("searchRequest")), "SearchRequest")).search(project.value, ((String)getTemplateParameters().get("q")), ((Entity)getTemplateVariables().get("searchRequest"))));
    // Trace: project named "Core", q "  bug  ", application "Tracker" gives "Core | bug |
    // Tracker". No project and a blank q give just "Tracker". A project without a name shows
    // "<undefined>".
    getTemplateVariables().put("title", ((EntityOperations.equals(project.value, null)) ? "" : "" + ((String)PrimitiveAssociationSemantics.get(project.value, "name", String.class, "<undefined>")) + " | ") + ((StringUtils.isNotEmpty(StringUtils.trim(((String)getTemplateParameters().get("q")))) ? "" + StringUtils.trim(((String)getTemplateParameters().get("q"))) + " | " : "")) + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }


  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The issue list is truncated to the "maxExportItems" value from application metadata. Each
    // resolved issue adds a class, giving class="issueContainer resolved"; others keep the
    // trailing space, as in "issueContainer ".
    for (Entity issue : QueryOperations.take(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData")).getIssues(true, true, true), (Integer)PrimitiveAssociationSemantics.get(ApplicationMetaDataImpl.getInstance(), "maxExportItems", Integer.class, null))) {
      { // htmlLiteral

        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"");
        builderContext.append("issueContainer ");
        if (((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
          builderContext.append("resolved");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
      }

      { // goContent
        builderContext.appendIndent();
        // Each issue gets a fresh parameter map whose only entry is "issue".
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("issue", issue);
        {
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "PrintListContent";
            // A "PrintListContent" child left from an earlier build is reused with the new
            // parameters; otherwise a new child is made under the current component.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new PrintListContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, the child is built standalone, without a parent, and gets
            // its parameters afterwards.
            childTemplateComponent = new PrintListContent_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("PrintListContent");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendNewLine();
      }

      { // htmlLiteral

        // Indent is lowered before the closing tag so "</div>" lines up with its opening tag.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }

      // Flushing after each issue writes the output issue by issue, which fits the controller's
      // streamed output.
      builderContext.flush();
    }

  }


  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same query and cap as renderTemplate keep the component tree in step with the issues
    // that get rendered; no markup is written here.
    for (Entity issue : QueryOperations.take(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData")).getIssues(true, true, true), (Integer)PrimitiveAssociationSemantics.get(ApplicationMetaDataImpl.getInstance(), "maxExportItems", Integer.class, null))) {
      { // goContent
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("issue", issue);
        {
          TemplateComponent childTemplateComponent = null;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "PrintListContent";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new PrintListContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Here the parameters go in through the constructor, not a setter as in
            // renderTemplate.
            childTemplateComponent = new PrintListContent_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }

  }


  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }


  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Only constructors that take a TemplateActionController set it. When it is set, "projectKey"
    // and "q" come from the action parameters, converted to String by the "typeConvertManager"
    // bean; otherwise the base class supplies the parameters.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      MapSequence.fromMap(rootMap).put("projectKey", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("projectKey")), (String.class).getName())));
      MapSequence.fromMap(rootMap).put("q", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("q")), (String.class).getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Under a current component, an old child with the given name is reused, else a new child is
   * made. Without one, a new root-style instance is made. Either way the given parameters replace
   * the component's parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new PrintIssues_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new PrintIssues_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
