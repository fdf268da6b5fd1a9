/*
 * Renders the workflow admin panel for one project, passed as template parameter "p". Before each
 * render, the beforeRenderHandler queries the rules attached to that project and groups them by
 * workflow into attachedRules. renderTemplate and doBuildComponentTree both read that map to
 * decide between an empty-state message and a table with one row per workflow, and both create or
 * reuse the same named child components. Click handlers on the attach and import links open the
 * child dialogs. The detach event and the import dialog's submit callback both queue a refresh of
 * this component after they act.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component registered under the template name "ProjectWorkflow". The rules map and the
 * odd flag are per-instance state, reset by the before-render handler on every render.
 */
public class ProjectWorkflow_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Rules attached to the project, keyed by each rule's "workflow" association and rebuilt as a
     * new HashMap before every render. Keys are only workflows with at least one attached rule, so
     * the map's count is a number of workflows, not rules. Each list keeps the name order of the
     * query that filled it. It is assigned only in the before-render handler.
     */
    private Map<Entity, List<Entity>> attachedRules;

    /**
     * Each constructor passes its controller and parent to TemplateComponent, with null standing
     * for whichever one is not supplied.
     */
    public ProjectWorkflow_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public ProjectWorkflow_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    /**
     * Top-level form with an action controller and no parent component; the caller supplies the
     * template name.
     */
    public ProjectWorkflow_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public ProjectWorkflow_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Without an explicit name, the template name defaults to "ProjectWorkflow". The no-argument
     * form below does the same and leaves the parameters out.
     */
    public ProjectWorkflow_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "ProjectWorkflow", templateParameters);
    }

    public ProjectWorkflow_HtmlTemplateComponent() {
        super(null, null, "ProjectWorkflow");
    }

    /**
     * Installs the before-render handler that fills attachedRules and registers five handlers:
     * four link clicks and one detach call. The widget names used here must match the cn ref paths
     * written by renderTemplate.
     */
    protected void initEventHandlers() {


        this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {

                // Resets the alternation flag so isOdd starts afresh on each render: from true,
                // the first isOdd call flips it to false and returns false, and the next returns
                // true.
                ProjectWorkflow_HtmlTemplateComponent.this.odd = true;
                // Fetches the rules attached to project "p", ordered by their "name" property.
                // Because of this ordering, each per-workflow list built below ends up in name
                // order too.
                Iterable<Entity> rules = QueryOperations.query(WorkflowRuleImpl.getAttached((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p")), "WorkflowRule", new SortByProperty(null, "name", true));
                // A fresh map on each render, so a workflow that lost all its attached rules since
                // the last render drops out of the keys.
                ProjectWorkflow_HtmlTemplateComponent.this.attachedRules = MapSequence.fromMap(new HashMap<Entity, List<Entity>>());
                for (Entity r : Sequence.fromIterable(rules)) {
                    // A null list means this is the first rule seen for its workflow. For rules
                    // A(w1), B(w2), C(w1) in name order, the loop builds {w1: [A, C], w2: [B]}.
                    List<Entity> _rules = MapSequence.fromMap(ProjectWorkflow_HtmlTemplateComponent.this.attachedRules).get(AssociationSemantics.getToOne(r, "workflow"));
                    if (_rules == null) {
                        _rules = ListSequence.fromList(new ArrayList<Entity>());
                        MapSequence.fromMap(ProjectWorkflow_HtmlTemplateComponent.this.attachedRules).put(AssociationSemantics.getToOne(r, "workflow"), _rules);
                    }
                    // Appending keeps the rules within each workflow in the same name order the
                    // query produced.
                    ListSequence.fromList(_rules).addElement(r);
                }
            }
        };


        // attachWorkflow1 is written only in the empty-state branch of renderTemplate and
        // attachWorkflow2 only in the table branch. Both open the child registered as
        // "selectWorkflows" for project "p", so that child must already exist in this component's
        // children.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("attachWorkflow1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {

                ((SelectWorkflowsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("selectWorkflows")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
            }
        }));


        // Same action as attachWorkflow1, for the link shown when the project already has attached
        // workflows.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("attachWorkflow2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {

                ((SelectWorkflowsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("selectWorkflows")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
            }
        }));


        // Both upload links open the child registered as "uploadWorkflow" for project "p". That
        // dialog was given the onSubmit callback from createOnWorkflowUpload when it was built.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("uploadWorkflow1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {

                ((ImportWorkflowDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("uploadWorkflow")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
            }
        }));


        // Same action as uploadWorkflow1, for the link rendered in the table branch.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("uploadWorkflow2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {

                ((ImportWorkflowDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("uploadWorkflow")).showDlg((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
            }
        }));

        // Handles the "detach" method call. The workflow arrives as event parameter "__param__w",
        // converted to an Entity by ControllerOperations, and is passed to detach, which also
        // queues the refresh.
        this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_detach")) {
            public void handle() {
                // The entity is read straight from the event parameters rather than from
                // attachedRules, so the workflow need not still be among the map's keys.
                ProjectWorkflow_HtmlTemplateComponent.this.detach((Entity) ControllerOperations.getEventParameter("__param__w", Entity.class));
            }
        });
    }

    /**
     * Writes the panel markup in this order: the outer jt-panel div, the content div, the
     * WorkflowNote child, a delimiter, and then either the empty-state links or the workflow
     * table. The three dialog children follow. Every increaseIndent is paired with a
     * decreaseIndent before the matching closing tag, so the two must stay balanced when markup is
     * edited.
     */
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The element id is derived from the labeled input name "projectWorkflow". It is recorded
        // as the refresh element id before any markup is written, so HtmlTemplate.refresh can
        // target this panel.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectWorkflow"));
        this.setRefreshElementId(id);
        // When tryRenderHidden handles the component, nothing below is written and no child
        // components are created or registered on this pass.
        if (this.tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }

        builderContext.appendIndent();
        // The cn attribute carries the component's ref path, which ties client events back to this
        // component. The id is HTML-escaped because it is placed inside an attribute value.
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectWorkflow"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectWorkflow"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
            // The WorkflowNote child gets an empty parameter map. A child kept from the previous
            // render under the same name is reused and only has its parameters replaced; otherwise
            // a new one is created with this component as parent.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "WorkflowNote";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                // With no current component there is no parent to attach to, so the child is
                // created with null controller, parent and name.
                childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            // Registering the child under its template name lets later lookups by that name find
            // it. Building it into the same context nests its markup inside the content div.
            childTemplateComponent.setRefName("WorkflowNote");

            {
                TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent1 != null) {
                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }

                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

            }

        }

        builderContext.appendIndent();
        builderContext.append("<div class=\"block-delimiter\"></div>");
        builderContext.appendNewLine();

        // An empty map selects the empty-state message with the attachWorkflow1/uploadWorkflow1
        // links. Otherwise the attachWorkflow2/uploadWorkflow2 links and the table are written.
        // Each branch uses its own widget names, and click handlers exist for all four, so
        // whichever pair is rendered opens the dialogs.
        if (MapSequence.fromMap(attachedRules).count() <= 0) {

            builderContext.appendIndent();
            builderContext.append("<div class=\"table__action-before\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Project_has_no_attached_workflows", builderContext);
            // A non-breaking space separates the localized "no attached workflows" message from
            // the first link.
            builderContext.appendIndent();
            builderContext.append("&nbsp;");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachWorkflow1"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachWorkflow1"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // Localized text is HTML-escaped here because it goes into an attribute value, while
            // localizedMsgForTemplateContent writes the link body straight into the context.
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectWorkflow.Attach_one_of_existing_workflows_1", builderContext)));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            // A javascript:void(0) href keeps the browser from navigating; the click is served by
            // the handler registered for this widget in initEventHandlers.
            builderContext.append(" href=\"javascript:void(0)\">");

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Attach_Workflow_1", builderContext);
            builderContext.append("</a>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadWorkflow1"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadWorkflow1"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectWorkflow.Import_workflow_distributive_1", builderContext)));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Import_Workflow_1", builderContext);
            builderContext.append("</a>");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();

        } else {

            // Table branch: the same two actions above the table, under the second pair of widget
            // names.
            builderContext.appendIndent();
            builderContext.append("<div class=\"table__action-before\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachWorkflow2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachWorkflow2"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectWorkflow.Attach_one_of_existing_workflows_2", builderContext)));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Attach_Workflow_2", builderContext);
            builderContext.append("</a>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadWorkflow2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadWorkflow2"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectWorkflow.Import_workflow_distributive_2", builderContext)));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Import_Workflow_2", builderContext);
            builderContext.append("</a>");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            // The table has a header row and, in the body, one row per workflow with three cells:
            // name, rules, and actions.
            builderContext.append("<table class=\"table\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<thead>");
            builderContext.appendNewLine();

            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();

            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<th>");

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Workflow", builderContext);
            // The total is the map's count, which counts workflows rather than rules: three
            // attached rules spread over two workflows show a total of 2.
            builderContext.append("<span class=\"table__count\">");

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.null_{0}_total", builderContext, MapSequence.fromMap(attachedRules).count());
            builderContext.append("</span></th>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            // The header spans two columns, covering each row's rules cell and its export/detach
            // cell.
            builderContext.append("<th colspan=\"2\">");

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Rules", builderContext);
            builderContext.append("</th>");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</thead>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<tbody>");
            builderContext.appendNewLine();

            builderContext.increaseIndent();

            // The keys of a HashMap come in no fixed order, so they are run through a query sorted
            // by "name" again. Workflows "Timer", "Assign" and "Notify" come out as Assign,
            // Notify, Timer. doBuildComponentTree iterates in the same order.
            for (final Entity w : QueryOperations.query(MapSequence.fromMap(attachedRules).keySet(), "Workflow", new SortByProperty(null, "name", true))) {

                builderContext.appendIndent();
                builderContext.append("<tr>");
                builderContext.appendNewLine();

                builderContext.increaseIndent();

                builderContext.appendIndent();
                builderContext.append("<td>");
                {
                    // Parameters for the workflow name cell: the workflow, the project, and
                    // withRulesCount set to false.
                    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                    childTemplateParameters.put("workflow", w);
                    childTemplateParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
                    childTemplateParameters.put("withRulesCount", false);
                    TemplateComponent childTemplateComponent;
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent != null) {
                        // The child name is derived from the workflow, so the name cell kept for
                        // this workflow from the previous render is looked up and reused.
                        String childTemplateName = ParameterUtil.getParameterString("name", w);
                        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if (childTemplateComponent == null) {
                            childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                        } else {
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        }
                    } else {
                        childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                    }
                    // Every row's child shares the ref name "name". setCallParam(w) ties each
                    // instance to its own workflow.
                    childTemplateComponent.setRefName("name");
                    childTemplateComponent.setCallParam(w);

                    {
                        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                        if (currentTemplateComponent1 != null) {
                            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }

                        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

                    }

                }
                builderContext.append("</td>");
                builderContext.appendNewLine();

                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();

                builderContext.increaseIndent();

                builderContext.appendIndent();
                builderContext.append("<span");
                // The span gets the error highlight class only when CheckerExtensions reports
                // broken rules for this workflow in project "p"; otherwise it carries no class.
                if (CheckerExtensions.hasBrokenRules(w, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))) {
                    builderContext.append(" class=\"workflow-error-highlight\"");
                }
                builderContext.append(">");
                {
                    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                    // Passes all of the workflow's rules through its "rules" association, not just
                    // the attached ones. The isActive callback then marks each rule, and edit
                    // opens the rule dialog for this workflow.
                    childTemplateParameters.put("rules", AssociationSemantics.getToMany(w, "rules"));
                    childTemplateParameters.put("isActive", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createIsActive());
                    childTemplateParameters.put("edit", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEdit(w));
                    TemplateComponent childTemplateComponent;
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent != null) {
                        // As with the name cell, the child name is derived from the workflow, so
                        // each row reuses its own Rules component from the previous render.
                        String childTemplateName = ParameterUtil.getParameterString("rules", w);
                        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if (childTemplateComponent == null) {
                            childTemplateComponent = new Rules_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                        } else {
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        }
                    } else {
                        childTemplateComponent = new Rules_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                    }
                    childTemplateComponent.setRefName("rules");
                    childTemplateComponent.setCallParam(w);

                    {
                        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                        if (currentTemplateComponent1 != null) {
                            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }

                        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

                    }

                }
                builderContext.append("</span>");
                builderContext.appendNewLine();

                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();

                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();

                builderContext.increaseIndent();

                // Read-only workflows get a greyed, non-clickable "Export" label with a title
                // explaining why. Other workflows get a real export link.
                if ((Boolean) PrimitiveAssociationSemantics.get(w, "readOnly", Boolean.class, null)) {

                    builderContext.appendIndent();
                    builderContext.append("<span");
                    builderContext.append(" title=\"");
                    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectWorkflow.Workflow_is_read-only_and_cannot_be_exported_or_edited", builderContext)));
                    builderContext.append("\"");
                    builderContext.append(" class=\"lightText\"");
                    builderContext.append(">");

                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Export", builderContext);
                    builderContext.append("</span>");
                    builderContext.appendNewLine();

                } else {

                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" title=\"");
                    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectWorkflow.Export_workflow_distributive", builderContext)));
                    builderContext.append("\"");
                    builderContext.append(" href=\"");
                    // The export URL dispatches the "WorkflowDistributive" action with fileName
                    // set to the workflow name plus ".zip": a workflow named "Timer" requests
                    // "Timer.zip". The whole URL is escaped for the href attribute.
                    builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("WorkflowDistributive", "fileName", new QueryParameter("fileName", (String) PrimitiveAssociationSemantics.get(w, "name", String.class, null) + ".zip", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
                    builderContext.append("\">");

                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Export_link", builderContext);
                    builderContext.append("</a>");
                    builderContext.appendNewLine();

                }

                // A light-text " | " separator between the export entry and the detach link.
                builderContext.appendIndent();
                builderContext.append("<span");
                builderContext.append(" class=\"lightText\"");
                builderContext.append(">");
                builderContext.appendNewLine();

                builderContext.increaseIndent();

                builderContext.appendIndent();
                builderContext.append(" | ");
                builderContext.appendNewLine();

                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</span>");
                builderContext.appendNewLine();

                // The detach link carries p0 (the workflow converted to a string by the type
                // converter), p1 (the workflow name) and p2 (the project name). p2 falls back to
                // IssueFolderImpl.getNullName() when the project has no name. The same values also
                // feed the id check, so each row's link id differs per workflow.
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detach"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(w)));
                builderContext.append("\"");
                builderContext.append(" p1=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(w, "name", String.class, null))));
                builderContext.append("\"");
                builderContext.append(" p2=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "name", String.class, IssueFolderImpl.getNullName()))));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detach"), w, PrimitiveAssociationSemantics.get(w, "name", String.class, null), PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "name", String.class, IssueFolderImpl.getNullName()))));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectWorkflow.Detach_the_workflow_from_the_project", builderContext)));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">");

                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectWorkflow.Detach", builderContext);
                builderContext.append("</a>");
                builderContext.appendNewLine();

                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();

                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();

            }

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tbody>");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();

        }

        {
            // The attach dialog is always built with empty parameters, whichever branch ran,
            // because both attach links open it. The project is passed later through showDlg.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "selectWorkflows";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new SelectWorkflowsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new SelectWorkflowsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("selectWorkflows");

            {
                TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent1 != null) {
                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }

                // Wraps the dialog so it never renders unwrapped. The wrapper is not kept in a
                // variable, so anything it does happens at construction.
                new AbstractWrapper(childTemplateComponent) {
                    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                        return false;
                    }
                };

                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

            }

        }

        {
            // The rule-selection dialog is always built. The edit callbacks created by createEdit
            // look it up by the name "selectRules" and open it for a given workflow.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "selectRules";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new SelectRulesDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new SelectRulesDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("selectRules");

            {
                TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent1 != null) {
                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }

                new AbstractWrapper(childTemplateComponent) {
                    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                        return false;
                    }
                };

                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

            }

        }

        {
            // The import dialog receives the onSubmit callback, which refreshes this panel after a
            // workflow is uploaded.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("onSubmit", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnWorkflowUpload());
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "uploadWorkflow";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("uploadWorkflow");

            {
                TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent1 != null) {
                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }

                new AbstractWrapper(childTemplateComponent) {
                    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                        return false;
                    }
                };

                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

            }

        }

        // Closes the content div and then the outer panel div, undoing the two indent increases
        // made at the start.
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
     * Rebuilds the child component tree without writing markup. It uses the same child names,
     * parameters and workflow order as renderTemplate, so both paths produce matching children.
     * Unlike renderTemplate, it sets no ref names or call parameters. It registers each child only
     * when a current component exists, and falls back to the parameters-only constructors
     * otherwise.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "WorkflowNote";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new WorkflowNote_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }

        // Mirrors the table branch of renderTemplate. Per-workflow children exist only when at
        // least one workflow has attached rules.
        if (MapSequence.fromMap(attachedRules).count() > 0) {

            // The same name-sorted order as renderTemplate, so each workflow maps to the same
            // child names in both passes.
            for (final Entity w : QueryOperations.query(MapSequence.fromMap(attachedRules).keySet(), "Workflow", new SortByProperty(null, "name", true))) {
                {
                    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                    childTemplateParameters.put("workflow", w);
                    childTemplateParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
                    childTemplateParameters.put("withRulesCount", false);
                    TemplateComponent childTemplateComponent;
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent != null) {
                        String childTemplateName = ParameterUtil.getParameterString("name", w);
                        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        } else {
                            childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                        }
                        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                        childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(childTemplateParameters);
                    }
                    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
                }

                {
                    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                    childTemplateParameters.put("rules", AssociationSemantics.getToMany(w, "rules"));
                    // The isActive and edit callbacks are created fresh here as well, so a reused
                    // Rules child always holds callbacks bound to the current map and workflow.
                    childTemplateParameters.put("isActive", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createIsActive());
                    childTemplateParameters.put("edit", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createEdit(w));
                    TemplateComponent childTemplateComponent;
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent != null) {
                        String childTemplateName = ParameterUtil.getParameterString("rules", w);
                        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if (childTemplateComponent != null) {
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        } else {
                            childTemplateComponent = new Rules_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                        }
                        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    } else {
                        childTemplateComponent = new Rules_HtmlTemplateComponent(childTemplateParameters);
                    }
                    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
                }

            }

        }

        {
            // The three dialog children are built whatever the map's size, matching
            // renderTemplate, so the click handlers can find them by name.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "selectWorkflows";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new SelectWorkflowsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new SelectWorkflowsDialog_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }

        {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "selectRules";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new SelectRulesDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new SelectRulesDialog_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }

        {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("onSubmit", ((ProjectWorkflow_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnWorkflowUpload());
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "uploadWorkflow";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new ImportWorkflowDialog_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }


    }

    /**
     * Alternation flag, flipped by isOdd and reset to true in the before-render handler.
     */
    private boolean odd;

    /**
     * Flips the flag and returns its new value. After the reset, successive calls return false,
     * true, false, and so on.
     */
    private boolean isOdd() {


        return this.odd = !this.odd;
    }

    /**
     * Returns a per-rule callback with three outcomes. If the rule is in its workflow's attached
     * list, the result is whether WorkflowRuleImpl considers it applicable to project "p", as TRUE
     * or FALSE. Otherwise the result is null. The rules passed in come from workflows that are
     * keys of the map, so the lookup finds that workflow's list.
     */
    private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> createIsActive() {

        return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
            public Boolean invoke(Entity rule) {

                // The callback reads attachedRules when it is invoked, not when it is created, so
                // it sees the map built for the current render.
                return ((QueryOperations.contains(MapSequence.fromMap(ProjectWorkflow_HtmlTemplateComponent.this.attachedRules).get(AssociationSemantics.getToOne(rule, "workflow")), rule) ? Boolean.valueOf(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isApplicable(((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p")), rule)) : null));
            }
        };

    }

    /**
     * The workflow is copied into a final local so the anonymous callback can capture it. Each
     * row's edit action therefore opens the "selectRules" dialog for project "p" and that row's
     * own workflow.
     */
    private _FunctionTypes._void_P0_E0 createEdit(Entity workflow) {
        final Entity workflow_final = workflow;
        return new _FunctionTypes._void_P0_E0() {
            public void invoke() {

                ((SelectRulesDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectWorkflow_HtmlTemplateComponent.this).get("selectRules")).showDlg(((Entity) ProjectWorkflow_HtmlTemplateComponent.this.getTemplateParameters().get("p")), workflow_final);
            }
        };

    }

    /**
     * Asks the workflow's persistent class instance to detach it from project "p". A refresh of
     * this component is then added to the command response so the panel is redrawn.
     */
    private void detach(Entity w) {
        ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).detach(((Entity) getTemplateParameters().get("p")), w);
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }

    /**
     * The uploaded workflow passed to the callback is not used. Any upload simply refreshes this
     * panel so its attached workflows are reloaded and redrawn.
     */
    private _FunctionTypes._void_P1_E0<? super Entity> createOnWorkflowUpload() {

        return new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(Entity workflow) {

                Widget.addCommandResponseSafe(ProjectWorkflow_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectWorkflow_HtmlTemplateComponent.this));
            }
        };

    }

}
