/*
 * Renders the read-only admin page for one workflow: a panel with a breadcrumb, a note linking to
 * the workflow editor download, and one HTML block per rule. The workflow comes from the "w"
 * parameter or, if that is absent, is looked up by "name" in onEnter. onEnter also builds the
 * rules list that renderTemplate reads, so it must run before rendering. When an action controller
 * is present, initTemplateParameters converts the action's string values into "w", "name" and
 * "project". The breadcrumb is an AdminBreadcrumb child whose trail depends on whether "project"
 * is set, and renderTemplate and doBuildComponentTree each create or reuse it. Access requires
 * READ permission on the workflow.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.misc.Iterate;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ViewWorkflow_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * View data for each rule of the workflow, built in onEnter and read by index while rendering;
   * it stays null until onEnter has run.
   */
  private List<WorkflowRuleViewData> rules;

  public ViewWorkflow_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewWorkflow_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Entered through an action: with a controller set, initTemplateParameters builds the parameter
   * map from the controller's action parameters rather than from the caller.
   */
  public ViewWorkflow_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewWorkflow_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-page form with no controller or parent; the template name is fixed to "ViewWorkflow".
   */
  public ViewWorkflow_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "ViewWorkflow", templateParameters);
  }

  public ViewWorkflow_RootHtmlTemplateComponent() {
    super(null, null, "ViewWorkflow");
  }

  /**
   * The title is the localized workflow label followed directly by the application name, joined by
   * plain concatenation with no separator added here.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWorkflowInternal.Workflow_|", builderContext) + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  /**
   * Asks the Workflow persistent class whether the "w" entity allows READ; "w" is read from the
   * builder's current template component, not from this instance's own map.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((WorkflowImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")), "Workflow")).isAccessible(Operation.READ, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w")));
  }

  /**
   * Resolves the workflow before rendering. An explicit "w" wins; otherwise a non-empty "name" is
   * required and looked up. Example: "w" absent and "name" = "Default" with no such workflow gives
   * PageNotFoundException carrying "Default" in its message, while an absent or empty "name" fails
   * earlier with the no-parameters message.
   */
  protected void onEnter() {
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("w")), null)) {
      if (!isNotEmpty(((String)getTemplateParameters().get("name")))) {
        throw new PageNotFoundException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWorkflowInternal.No_parameters_specified"));
      }
      // Storing the found entity back under "w" means doHasAccess, the breadcrumb and the rules
      // list all read the same workflow from one key.
      getTemplateParameters().put("w", WorkflowImpl.find(((String)getTemplateParameters().get("name"))));
      if (EntityOperations.equals(((Entity)getTemplateParameters().get("w")), null)) {
        throw new PageNotFoundException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWorkflowInternal.Can_t_find_workflow_{0}", ((String)getTemplateParameters().get("name"))));
      }
    }
    // Wraps each entity of the workflow's to-many "rules" link in WorkflowRuleViewData, in
    // iteration order; a workflow with no rules gives an empty list, and the page then shows no
    // rule blocks.
    rules = Sequence.fromIterable(AssociationSemantics.getToMany(((Entity)getTemplateParameters().get("w")), "rules")).select(new ISelector<Entity, WorkflowRuleViewData>() {
      public WorkflowRuleViewData select(Entity it) {
        return new WorkflowRuleViewData(it);
      }
    }).toListSequence();
  }

  /**
   * Writes the panel HTML directly into the builder context. The outer div carries the component's
   * ref path and an id that is also registered as the refresh element.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel id is derived from the labeled input name "viewWorkflowPanel" and registered as
    // the refresh element before any markup is written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewWorkflowPanel"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true the method stops here, so none of the panel markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewWorkflowPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through checkId and HTML-escaped because it sits inside an attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewWorkflowPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-panel");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-panel-title");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no project the breadcrumb has two steps: a Workflows link, then the workflow name with
    // no link. With a project it has three: a Projects link, the project name linking to its edit
    // page, then the workflow name.
    if (EntityOperations.equals(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))), null)) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // Each nav entry is a String array of label and URL; the final entry holds only the workflow
      // name, and a null name falls back to null.
      childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{new String[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Workflows.Workflows"), UrlUtil.getHtmlTemplateUri("Workflows", "")}, new String[]{(String)PrimitiveAssociationSemantics.get(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w"))), "name", String.class, null)}}));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminBreadcrumb";
        // Reuses the breadcrumb child from the previous render when one exists, replacing only its
        // parameters, so the same child instance survives re-renders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component the breadcrumb is built detached, with no controller, parent
        // or name, and it is not registered as anyone's child.
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("AdminBreadcrumb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its markup at this point, inside the title div opened above.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // A null project name falls back to IssueFolderImpl.getNullName(). The project link is the
      // EditProject page URL with a "p" query parameter converted from the project entity, plus a
      // fragment that opens the Workflow tab.
      childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{new String[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ViewWorkflow.Projects", builderContext), UrlUtil.getHtmlTemplateUri("Projects", "")}, new String[]{(String)PrimitiveAssociationSemantics.get(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))), "name", String.class, IssueFolderImpl.getNullName()), UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("p", ((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))) + "#project-tab=Workflow"}, new String[]{(String)PrimitiveAssociationSemantics.get(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w"))), "name", String.class, null)}}));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminBreadcrumb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("AdminBreadcrumb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append("jt-panel-content");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("infoNote");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewWorkflow.{0}to_edit_existing_workflow_rules", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" target=\"");
        builderContext.append("_blank");
        builderContext.append("\" href=\"");
        // The link target depends on whether the running build is an EAP, beta or
        // release-candidate build; either URL is escaped for the attribute.
        builderContext.append(HtmlStringUtil.html((ConfigurationUtil.isEapOrBetaOrRC() ? "http://wiki.example/display/EAP+Builds" : "http://downloads.example/download/get.html#stand-alone")));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WorkflowNote.Download_YouTrack_workflow_editor")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    });
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Writes one delimiter followed by one rule block for each index Iterate.integers yields for
    // the rule count. The same index selects the rule and makes each block id distinct through
    // checkId.
    for (Integer i : Iterate.integers(ListSequence.fromList(rules).count())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append("block-delimiter");
      builderContext.append(" ");
      builderContext.append("block-delimiter_hr");
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ruleHtml"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The index is also written as the p0 attribute, converted to text by the type-convert
      // manager and escaped.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(i)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ruleHtml"), i)));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("nodes");
      builderContext.append("\"");
      builderContext.append(" style=\"");
      // The two style strings are joined with nothing between them, giving "margin-bottom:
      // 1em;width: 777px".
      builderContext.append("margin-bottom: 1em;" + "width: 777px");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The block body is the prebuilt html field of the rule at this index.
      builderContext.append(ListSequence.fromList(rules).getElement(i.intValue()).html);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the content div and then the outer panel div, undoing the two indent increases still
    // open.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same AdminBreadcrumb child with the same nav as renderTemplate, but only assembles
   * the component tree through buildComponentTree; no markup is appended here. Unlike
   * renderTemplate, it sets no ref name on the child, and with no current component it uses the
   * parameters-only constructor. Keep the nav arrays identical in both methods so the tree built
   * here matches what rendering uses.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (EntityOperations.equals(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))), null)) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{new String[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Workflows.Workflows"), UrlUtil.getHtmlTemplateUri("Workflows", "")}, new String[]{(String)PrimitiveAssociationSemantics.get(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w"))), "name", String.class, null)}}));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminBreadcrumb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is registered on the component already checked for null, so there is no second
        // lookup of the current component.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{new String[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ViewWorkflow.Projects", builderContext), UrlUtil.getHtmlTemplateUri("Projects", "")}, new String[]{(String)PrimitiveAssociationSemantics.get(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))), "name", String.class, IssueFolderImpl.getNullName()), UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("p", ((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))) + "#project-tab=Workflow"}, new String[]{(String)PrimitiveAssociationSemantics.get(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("w"))), "name", String.class, null)}}));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminBreadcrumb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * When reached through an action, rebuilds the map from only three action values: "w" and
   * "project" converted to Entity and "name" converted to String. Any other action parameter is
   * left out of the returned map. Without a controller the base class supplies the map.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("w", ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("w"), Entity.class.getName())));
      MapSequence.fromMap(rootMap).put("name", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("name"), String.class.getName())));
      MapSequence.fromMap(rootMap).put("project", ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("project"), Entity.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * True only for a non-null string of length one or more; a whitespace-only value such as " "
   * counts as non-empty.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
