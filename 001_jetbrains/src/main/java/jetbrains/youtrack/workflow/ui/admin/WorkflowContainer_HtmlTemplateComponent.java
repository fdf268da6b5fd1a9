/*
 * Renders the administration table of workflow entities as HTML and handles the actions users take
 * on its rows. renderTemplate writes a container div. When at least one Workflow exists, the div
 * holds a table sorted by name, one row per workflow, with a name cell child, a project usages
 * child, an auto-attach checkbox and action links gated by UPDATE or DELETE access.
 * doBuildComponentTree builds the same child components without writing markup, using the same
 * child names, so a later render can find and reuse them. Clicks on the rendered widgets come back
 * through the handlers registered in initEventHandlers, which open the project dialog, store the
 * auto-attach flag, or call delete or restore.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.ext.SuppliedWorkflows;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A template component whose default template name is "WorkflowContainer"; the name appears in the
 * last two constructors and in the localization keys.
 */
public class WorkflowContainer_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Alternation flag: initTemplateProperties and the before-render handler set it to true, and
   * isOdd flips it on each call.
   */
  private boolean odd;

  /**
   * The six constructors differ only in which of action controller, parent component, template
   * name and parameters they pass on; any argument not taken is passed as null.
   */
  public WorkflowContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkflowContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkflowContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the template name is fixed to "WorkflowContainer"; only the
   * parameter map varies.
   */
  public WorkflowContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkflowContainer", templateParameters);
  }

  public WorkflowContainer_HtmlTemplateComponent() {
    super(null, null, "WorkflowContainer");
  }

  @Override
  protected void initEventHandlers() {
    // Resets the alternation flag before every render, so each pass starts from true regardless of
    // how many isOdd calls the previous pass made.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        WorkflowContainer_HtmlTemplateComponent.this.odd = true;
      }
    };

    // Handles clicks on the per-row Attach link; the link's p0 attribute carries the workflow,
    // which arrives here as event parameter 0 converted back to an Entity.
    this.addEventHandler(new TemplateEventHandler(getWidget("attach").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Looks up the dialog child by the fixed name "SelectProjectsDialog", the same name
        // renderTemplate and doBuildComponentTree use to register it.
        SelectProjectsDialog_HtmlTemplateComponent dialog = (SelectProjectsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WorkflowContainer_HtmlTemplateComponent.this).get("SelectProjectsDialog");
        // The dialog is given the clicked workflow so the projects chosen there can be related to
        // that workflow.
        dialog.showDlg((Entity) HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));

    // Handles clicks on a row's auto-attach checkbox; like the checkbox's own name, the widget
    // name used to read it is derived from "autoAttach" and the workflow.
    this.addEventHandler(new TemplateEventHandler(getWidget("autoAttach").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the posted checkbox state as a Boolean through the widget id of that per-workflow
        // widget.
        Boolean aAttach = (Boolean) ControllerOperations.getLabeledInputValue(WorkflowContainer_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("autoAttach", HtmlComponentUtil.getParameter(0, Entity.class))).getWidgetId(), Boolean.class);
        // Stores the new flag directly on the workflow entity's "autoAttach" property before any
        // message is built.
        PrimitiveAssociationSemantics.set((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "autoAttach", aAttach, Boolean.class);
        // Picks which of two localized info messages to show; both put the workflow's stored name
        // into the {0} slot.
        if (aAttach) {
          // The message is queued as a command response for this component, not written into the
          // page markup.
          Widget.addCommandResponseSafe(WorkflowContainer_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(WorkflowContainer_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.Workflow_{0}_is_auto-attached", PrimitiveAssociationSemantics.get((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "name", String.class, null))));
        } else {
          Widget.addCommandResponseSafe(WorkflowContainer_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(WorkflowContainer_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.Workflow_{0}_is_not_auto-attached", PrimitiveAssociationSemantics.get((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "name", String.class, null))));
        }
      }
    }));

    // Routes the "methodCall_delete" event to delete, converting the "__param__w" parameter back
    // to the workflow entity.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        WorkflowContainer_HtmlTemplateComponent.this.delete((Entity) ControllerOperations.getEventParameter("__param__w", Entity.class));
      }
    });

    // Routes the "methodCall_restore" event to restore, with the workflow taken from the same
    // "__param__w" parameter.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_restore")) {
      public void handle() {
        WorkflowContainer_HtmlTemplateComponent.this.restore((Entity) ControllerOperations.getEventParameter("__param__w", Entity.class));
      }
    });
  }

  @Override
  protected void initTemplateProperties() {
    // Initial value of the alternation flag before any event handler or render runs.
    odd = true;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The container id comes from checkId on the full labeled name "wfContainer"; it is recorded
    // as the refresh element id before any output is written.
    String id = builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfContainer"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more of the container is written, including the
    // table and the dialog.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Begin: Tag
    builderContext.appendIndent();
    // The cn attribute carries the ref path of "wfContainer", and the template parameter
    // attributes are added before the escaped id.
    builderContext.append("<div");
    // Begin: Tag Attribute
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfContainer"));
    builderContext.append("\"");
    // End: Tag Attribute
    // Begin: TemplateParameter Attributes
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // End: TemplateParameter Attributes
    // Begin: Tag Attribute
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\"");
    // End: Tag Attribute
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Begin: If
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("Workflow"))) {
      // Begin: Tag
      builderContext.appendIndent();
      // The table is written only when the Workflow query is not empty; with no workflows the div
      // holds only the project dialog.
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      // The four column widths sum to 100% (50 + 12 + 8 + 30) and line up with the four header
      // cells and the four cells of each row.
      builderContext.append("<col width=\"50%\"/>");
      builderContext.appendNewLine();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      builderContext.append("<col width=\"12%\"/>");
      builderContext.appendNewLine();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      builderContext.append("<col width=\"8%\"/>");
      builderContext.appendNewLine();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      builderContext.append("<col width=\"30%\"/>");
      builderContext.appendNewLine();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      // Header texts come from the localizer, which writes the translated text straight into the
      // builder.
      builderContext.append("<th>");
      // Begin: LocalizedText
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowContainer.Workflow", builderContext);
      // End: LocalizedText
      builderContext.append("</th>");
      builderContext.appendNewLine();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      builderContext.append("<th>");
      // Begin: LocalizedText
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowContainer.Usages", builderContext);
      // End: LocalizedText
      builderContext.append("</th>");
      builderContext.appendNewLine();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      // Begin: LocalizedText
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowContainer.Auto_Attach", builderContext);
      // End: LocalizedText
      builderContext.append("</th>");
      builderContext.appendNewLine();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      // The fourth header is blank; its column holds the action links.
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      // End: Tag
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // End: Tag
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      // End: Tag
      // Begin: Tag
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // End: Tag
      // Begin: Repeat
      for (Iterator iterator = QueryOperations.query(QueryOperations.queryGetAll("Workflow"), "Workflow", new SortByProperty(null, "name", true)).iterator(); iterator.hasNext();
           ) {
        // Begin: AddVariable
        final Entity w = (Entity) iterator.next();
        // End: AddVariable
        // Begin: Tag
        builderContext.appendIndent();
        // One row per Workflow entity, in the order given by a query sorted on the "name"
        // property.
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // End: Tag
        // Begin: Tag
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Begin: TemplateComponent Tag
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The name cell child gets the workflow and withRulesCount set to true.
        childTemplateParameters.put("workflow", w);
        childTemplateParameters.put("withRulesCount", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name is derived from "name" and the workflow, so each row has its own key; a
          // child built earlier under that key is reused and only given fresh parameters.
          String childTemplateName = ParameterUtil.getParameterString("name", w);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component the child is created detached, with null controller, parent
          // and name.
          childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The ref name and call parameter tie the child to this row's workflow for later event
        // routing.
        childTemplateComponent.setRefName("name");
        childTemplateComponent.setCallParam(w);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // The child is registered under its template name so a later build can find it through
          // getOldChildTemplateComponent.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its markup into the same builder, inside the open td.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        // End: TemplateComponent Tag
        // Begin: If
        if (((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(Operation.UPDATE, w)) {
          // Begin: If
          if (((WorkflowContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showWarning(w)) {
            // Begin: Tag
            builderContext.append("<span");
            // Begin: Tag Attribute
            builderContext.append(" title=\"");
            // The warning icon appears only when the user may UPDATE the workflow and showWarning
            // holds; its title is the escaped localized warning text.
            builderContext.append(HtmlStringUtil.html(((WorkflowContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWarning()));
            builderContext.append("\"");
            // End: Tag Attribute
            // Begin: Tag Attribute
            builderContext.append(" class=\"warning-ico-high\"");
            // End: Tag Attribute
            builderContext.append("></span>");
            // End: Tag
          }
          // End: If
        }
        // End: If
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // End: Tag
        // Begin: Tag
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Begin: TemplateComponent Tag
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        // The usages child gets the workflow's sorted project usages, "Workflow" as its default
        // tab, a renderer for each project, and a css class that is "workflow-error-highlight"
        // when hasBrokenRules(w, null) is true and an empty string otherwise.
        childTemplateParameters1.put("projects", ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).getProjectsUsagesSorted(w));
        childTemplateParameters1.put("defaultTab", "Workflow");
        // The cast assumes the builder's current component is this container while its rows are
        // being written.
        childTemplateParameters1.put("renderer", ((WorkflowContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWorkflowRenderer(w));
        childTemplateParameters1.put("css", CheckerExtensions.hasBrokenRules(w, null) ? "workflow-error-highlight" : "");
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          // A per-workflow key derived from "pu" keeps each row's usages child apart from every
          // other row's.
          String childTemplateName = ParameterUtil.getParameterString("pu", w);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new ProjectUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("pu");
        childTemplateComponent1.setCallParam(w);
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        // The usages child renders inside the second cell, right after the name cell's markup.
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        // End: TemplateComponent Tag
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // End: Tag
        // Begin: Tag
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // End: Tag
        // Begin: Widget Tag
        builderContext.appendIndent();
        // Writes the auto-attach checkbox. Its name and id are derived from "autoAttach" and the
        // workflow, its cn attribute routes clicks to the handler registered for "autoAttach", and
        // p0 carries the workflow as text. The stored autoAttach value, or null when unset, is
        // registered as the input's value, and checked is written only when InputUtil.toBoolean
        // gives true for what registerInputValue returns.
        builderContext.append("<input");
        // Begin: Tag Attribute
        builderContext.append(" name=\"");
        // The name uses the post-direct form of the per-workflow parameter string and is
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttach"), w)));
        builderContext.append("\"");
        // End: Tag Attribute
        // Begin: Event Attribute
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoAttach"));
        builderContext.append("\"");
        // End: Event Attribute
        // Begin: Event Parameter
        builderContext.append(" p0=\"");
        // TypeConvertManager turns the entity into the string that the handler later converts back
        // into an Entity.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(w)));
        builderContext.append("\"");
        // End: Event Parameter
        // Begin: TemplateParameter Attributes
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // End: TemplateParameter Attributes
        // Begin: Tag Attribute
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttach"), w)));
        builderContext.append("\"");
        // End: Tag Attribute
        // Begin: Tag Attribute
        builderContext.append(" class=\"jt-input\"");
        // End: Tag Attribute
        // Begin: Tag Attribute
        builderContext.append(" type=\"checkbox\"");
        // End: Tag Attribute
        // Begin: If
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(w, "autoAttach", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoAttach"), true, w), false))) {
          // Begin: Tag Attribute
          builderContext.append(" checked=\"checked\"");
          // End: Tag Attribute
        }
        // End: If
        builderContext.append("/>");
        builderContext.appendNewLine();
        // End: Widget Tag
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // End: Tag
        // Begin: Tag
        builderContext.appendIndent();
        // The actions cell lists Restore, Attach and Export only for users with UPDATE access, and
        // Delete separately for users with DELETE access.
        builderContext.append("<td align=\"\" class=\"table__actions\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // End: Tag
        // Begin: If
        if (((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(Operation.UPDATE, w)) {
          // Begin: If
          if (!Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(w, "allowAutoUpdate", Boolean.class, null)) && ((String) PrimitiveAssociationSemantics.get(w, "name", String.class, null)).startsWith("jetbrains-youtrack-") && SuppliedWorkflows.getResource(w) != null) {
            // Begin: Widget Tag
            builderContext.appendIndent();
            // Writes the Restore link. It appears only when allowAutoUpdate is not stored as true,
            // the name starts with the fixed prefix checked above, and SuppliedWorkflows has a
            // resource for the workflow. For example, a prefixed name with allowAutoUpdate unset
            // and a resource shows the link, while the same workflow with allowAutoUpdate true
            // does not.
            builderContext.append("<a");
            // Begin: Event Attribute
            builderContext.append(" cn=\"");
            // The cn ref path "restore", p0 (the workflow) and p1 (its name) are the event data
            // the restore handler receives.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restore"));
            builderContext.append("\"");
            // End: Event Attribute
            // Begin: Event Parameter
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(w)));
            builderContext.append("\"");
            // End: Event Parameter
            // Begin: Event Parameter
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(w, "name", String.class, null))));
            builderContext.append("\"");
            // End: Event Parameter
            // Begin: TemplateParameter Attributes
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            // End: TemplateParameter Attributes
            // Begin: Tag Attribute
            builderContext.append(" id=\"");
            // The id includes both the workflow and its name, so each row's link gets its own id.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restore"), w, PrimitiveAssociationSemantics.get(w, "name", String.class, null))));
            builderContext.append("\"");
            // End: Tag Attribute
            // Begin: Tag Attribute
            builderContext.append(" title=\"");
            // This branch is entered only when showWarning's two conditions already hold, so the
            // title is the warning text; the Restore_default_version message is the other arm.
            builderContext.append(HtmlStringUtil.html((((WorkflowContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showWarning(w) ? ((WorkflowContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWarning() : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.Restore_default_version", builderContext))));
            builderContext.append("\"");
            // End: Tag Attribute
            // Begin: Tag Attribute
            builderContext.append(" class=\"table__actions_i\"");
            // End: Tag Attribute
            // Begin: Tag Attribute
            builderContext.append(" href=\"javascript:void(0)\"");
            // End: Tag Attribute
            builderContext.append(">");
            // Begin: LocalizedText
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowContainer.Restore", builderContext);
            // End: LocalizedText
            builderContext.append("</a>");
            builderContext.appendNewLine();
            // End: Widget Tag
          }
          // End: If
          // Begin: Widget Tag
          builderContext.appendIndent();
          // Writes the Attach link. Its p0 carries the workflow, and a click reaches the attach
          // handler, which opens the project dialog for that workflow.
          builderContext.append("<a");
          // Begin: Event Attribute
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attach"));
          builderContext.append("\"");
          // End: Event Attribute
          // Begin: Event Parameter
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(w)));
          builderContext.append("\"");
          // End: Event Parameter
          // Begin: TemplateParameter Attributes
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          // End: TemplateParameter Attributes
          // Begin: Tag Attribute
          builderContext.append(" id=\"");
          // The id is derived from "attach" and the workflow, giving one id per row.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attach"), w)));
          builderContext.append("\"");
          // End: Tag Attribute
          // Begin: Tag Attribute
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.Attach_workflow_to_project", builderContext)));
          builderContext.append("\"");
          // End: Tag Attribute
          // Begin: Tag Attribute
          builderContext.append(" class=\"table__actions_i\"");
          // End: Tag Attribute
          // Begin: Tag Attribute
          builderContext.append(" href=\"javascript:void(0)\"");
          // End: Tag Attribute
          builderContext.append(">");
          // Begin: LocalizedText
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowContainer.Attach", builderContext);
          // End: LocalizedText
          builderContext.append("</a>");
          builderContext.appendNewLine();
          // End: Widget Tag
          // Begin: If
          if ((Boolean) PrimitiveAssociationSemantics.get(w, "readOnly", Boolean.class, null)) {
            // Begin: Tag
            builderContext.appendIndent();
            // A read-only workflow gets a disabled Export label with an explanatory title and no
            // link.
            builderContext.append("<span");
            // Begin: Tag Attribute
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.Workflow_is_read-only_and_cannot_be_exported_or_edited", builderContext)));
            builderContext.append("\"");
            // End: Tag Attribute
            // Begin: Tag Attribute
            builderContext.append(" class=\"table__actions_i table__actions_i_disabled\"");
            // End: Tag Attribute
            builderContext.append(">");
            // Begin: LocalizedText
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowContainer.Export", builderContext);
            // End: LocalizedText
            builderContext.append("</span>");
            builderContext.appendNewLine();
            // End: Tag
          } else {
            // Begin: Widget Tag
            builderContext.appendIndent();
            // A workflow that is not read-only gets a real Export link that downloads its
            // distribution file.
            builderContext.append("<a");
            // Begin: Tag Attribute
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.Export_workflow_distributive", builderContext)));
            builderContext.append("\"");
            // End: Tag Attribute
            // Begin: Tag Attribute
            builderContext.append(" class=\"table__actions_i\"");
            // End: Tag Attribute
            // Begin: Tag Attribute
            builderContext.append(" href=\"");
            // The href calls the "WorkflowDistributive" dispatch action with fileName set to the
            // workflow name plus ".zip"; for example, a workflow named "triage" gives fileName
            // "triage.zip". The whole URL is HTML-escaped.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("WorkflowDistributive", "fileName", new QueryParameter[]{new QueryParameter("fileName", (String) PrimitiveAssociationSemantics.get(w, "name", String.class, null) + ".zip", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
            builderContext.append("\"");
            // End: Tag Attribute
            builderContext.append(">");
            // Begin: LocalizedText
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowContainer.Export_link", builderContext);
            // End: LocalizedText
            builderContext.append("</a>");
            builderContext.appendNewLine();
            // End: Widget Tag
          }
          // End: If
        }
        // End: If
        // Begin: If
        if (((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(Operation.DELETE, w)) {
          // Begin: Widget Tag
          builderContext.appendIndent();
          // The Delete link depends only on DELETE access, so it can appear without the UPDATE
          // links; delete checks that access again on the server.
          builderContext.append("<a");
          // Begin: Event Attribute
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
          builderContext.append("\"");
          // End: Event Attribute
          // Begin: Event Parameter
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(w)));
          builderContext.append("\"");
          // End: Event Parameter
          // Begin: Event Parameter
          builderContext.append(" p1=\"");
          // p1 carries the workflow name alongside the entity in p0, as the Restore link's p1
          // does.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(w, "name", String.class, null))));
          builderContext.append("\"");
          // End: Event Parameter
          // Begin: TemplateParameter Attributes
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          // End: TemplateParameter Attributes
          // Begin: Tag Attribute
          builderContext.append(" id=\"");
          // The id combines "delete", the workflow and its name so each row's link is distinct.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), w, PrimitiveAssociationSemantics.get(w, "name", String.class, null))));
          builderContext.append("\"");
          // End: Tag Attribute
          // Begin: Tag Attribute
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.Delete_workflow_forever", builderContext)));
          builderContext.append("\"");
          // End: Tag Attribute
          // Begin: Tag Attribute
          builderContext.append(" class=\"table__actions_i\"");
          // End: Tag Attribute
          // Begin: Tag Attribute
          builderContext.append(" href=\"javascript:void(0)\"");
          // End: Tag Attribute
          builderContext.append(">");
          // Begin: LocalizedText
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowContainer.Delete", builderContext);
          // End: LocalizedText
          builderContext.append("</a>");
          builderContext.appendNewLine();
          // End: Widget Tag
        }
        // End: If
        builderContext.decreaseIndent();
        // Closes the actions cell and then the row; each decreaseIndent undoes the increaseIndent
        // made when that tag was opened.
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // End: Tag
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        // End: Tag
      }
      // End: Repeat
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Closing tbody and table here keeps the indentation balanced with the two increases made
      // when they were opened.
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      // End: Tag
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      // End: Tag
    }
    // End: If
    // Begin: TemplateComponent Tag
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    // The project dialog child is built once, after the table and whether or not any workflow
    // exists, under the fixed name the attach handler looks up.
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "SelectProjectsDialog";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        // As with the row children, a dialog built earlier under the same name is reused with
        // fresh parameters, or a new one is created.
        childTemplateComponent2 = new SelectProjectsDialog_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new SelectProjectsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    // The ref name matches the lookup key used by the attach handler.
    childTemplateComponent2.setRefName("SelectProjectsDialog");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    new AbstractWrapper(childTemplateComponent2) {
      @Override
      public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
        return false;
      }
    }
    ;
    // The dialog's markup is written inside the container div, after the table.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // End: TemplateComponent Tag
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the container div opened at the start, after the decreaseIndent that balances its
    // opening increase.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // End: Tag
  }

  /**
   * Builds the same children renderTemplate writes (the name cell and usages per workflow, then
   * the dialog) in the same order and under the same names, but writes no markup. Access checks
   * are not applied here, so every workflow row gets both children. Unlike renderTemplate, it sets
   * no ref name or call parameter on the children.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Begin: If
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("Workflow"))) {
      // Begin: Repeat
      for (Iterator iterator = QueryOperations.query(QueryOperations.queryGetAll("Workflow"), "Workflow", new SortByProperty(null, "name", true)).iterator(); iterator.hasNext();
           ) {
        // Begin: AddVariable
        final Entity w = (Entity) iterator.next();
        // End: AddVariable
        // Begin: TemplateComponent Tag
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // These parameter values match renderTemplate's, so a child reused during rendering starts
        // from the same inputs.
        childTemplateParameters.put("workflow", w);
        childTemplateParameters.put("withRulesCount", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The same per-workflow "name" key as in renderTemplate, so getOldChildTemplateComponent
          // can find this child when rendering.
          String childTemplateName = ParameterUtil.getParameterString("name", w);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only when a current component exists; otherwise the child is
          // created from its parameters alone and left unregistered.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new WorkflowNameCell_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the child so its own descendants are built too.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        // End: TemplateComponent Tag
        // Begin: TemplateComponent Tag
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        // The usages parameters, including the renderer closure and the css choice, are computed
        // exactly as in renderTemplate.
        childTemplateParameters1.put("projects", ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).getProjectsUsagesSorted(w));
        childTemplateParameters1.put("defaultTab", "Workflow");
        childTemplateParameters1.put("renderer", ((WorkflowContainer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWorkflowRenderer(w));
        childTemplateParameters1.put("css", CheckerExtensions.hasBrokenRules(w, null) ? "workflow-error-highlight" : "");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          // Same "pu" key derivation as in renderTemplate.
          String childTemplateName = ParameterUtil.getParameterString("pu", w);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        // End: TemplateComponent Tag
      }
      // End: Repeat
    }
    // End: If
    // Begin: TemplateComponent Tag
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      // Fixed dialog name, matching renderTemplate and the attach handler.
      String childTemplateName = "SelectProjectsDialog";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new SelectProjectsDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new SelectProjectsDialog_HtmlTemplateComponent(childTemplateParameters2);
    }
    // The dialog's own descendants are built by the same recursive call used for the row children.
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    // End: TemplateComponent Tag
  }

  /**
   * Flips the flag and returns the new value; starting from true, successive calls return false,
   * true, false.
   */
  private boolean isOdd() {
    return odd = !odd;
  }

  /**
   * Runs UserImpl.checkAccess with a DELETE predicate and a localized no-rights message before
   * removing the entity.
   */
  public void delete(final Entity w) {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The predicate asks the workflow's persistent class whether DELETE is allowed on this
        // entity.
        return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(Operation.DELETE, w);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.No_rights_to_delete_workflow"));
    // Removes the workflow entity once the access check has passed.
    EntityOperations.remove(w);
    // Queues a refresh of this component as the command response, so the table can be redrawn
    // without the removed row.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Returns a function from a project entity to an HTML string. The function captures the
   * workflow, so each row's usages child gets a renderer bound to its own workflow.
   */
  public _FunctionTypes._return_P1_E0<? extends String, ? super Entity> getWorkflowRenderer(final Entity w) {
    return new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(final Entity p) {
        // ContentBuilder.toString runs the builder callback and returns what it wrote as a string;
        // false is passed as its second argument.
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            // Begin: Tag
            builderContext.appendIndent();
            builderContext.append("<span");
            // Begin: Tag Attribute
            builderContext.append(" class=\"");
            // The class attribute is left empty unless the checker reports broken rules for this
            // workflow in this particular project.
            if (CheckerExtensions.hasBrokenRules(w, p)) {
              builderContext.append("workflow-error-highlight");
            }
            builderContext.append("\"");
            // End: Tag Attribute
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // End: Tag
            builderContext.appendIndent();
            // Writes "name (shortName)" escaped; for example, a project named "Support" with short
            // name "SP" gives "Support (SP)". A missing name falls back to
            // IssueFolderImpl.getNullName().
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName())));
            builderContext.append(" (");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "shortName", String.class, null)));
            builderContext.append(")");
            builderContext.appendNewLine();
            // Begin: Tag
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
            // End: Tag
          }
        }, false);
      }
    };
  }

  /**
   * Runs UserImpl.checkAccess with an UPDATE predicate and a localized no-permission message
   * before reinstalling the workflow.
   */
  public void restore(final Entity w) {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(Operation.UPDATE, w);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.No_permissions_to_update_workflow"));
    try {
      // Reinstalls the resource that SuppliedWorkflows returns for the workflow, passing true as
      // installWorkflow's second argument; the render shows Restore only when that resource is
      // non-null.
      SuppliedWorkflows.installWorkflow(SuppliedWorkflows.getResource(w), true);
      // The refresh is queued only after installation returns without an exception.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Exception e) {
      // Any exception from installing or refreshing is rethrown unchecked, with the original kept
      // as the cause.
      throw new RuntimeException(e);
    }
  }

  /**
   * This is true for a supplied workflow unless allowAutoUpdate is stored as true. An explicit
   * false and a missing value both count as a warning; a workflow that is not supplied has none.
   */
  private boolean showWarning(Entity w) {
    // A stored false is treated the same as missing here: only a stored true makes this return false.
    return !Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(w, "allowAutoUpdate", Boolean.class, null)) && SuppliedWorkflows.getResource(w) != null;
  }

  /**
   * Fetches the localized warning text on each call; both the warning icon's title and the Restore
   * link's title use it.
   */
  private String getWarning() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowContainer.This_workflow_seems_to_have_been_modified_and_is_not_ligible_for_autoupdate_If_you_have_not_modified_it_just_click_Restore");
  }
}
