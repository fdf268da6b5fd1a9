/*
 * Drives a dialog in which the current user picks the projects a workflow is attached to. showDlg
 * stores the workflow in w, seeds selected with the projects already using it, and queues a
 * refresh, a load and a show. Rendering lists each project returned by getProjects for the
 * UPDATE_PROJECT permission as a checkbox row, checking those in selected, and embeds a
 * WorkflowProblems child named "wp" that is given the workflow and the selection. Select and
 * UnSelect events pass the current selection to that child, and the load event sends JavaScript
 * that fills the client-side widget. save attaches the workflow to the selection, flushes, hides
 * the dialog and refreshes the parent; cancel only hides it.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The two fields are the dialog's state across requests; they are null until showDlg assigns them,
 * and rendering, the event handlers and save all read them.
 */
public class SelectProjectsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Workflow being attached; its name appears in the title, and it is passed to the "wp" child as
   * the "workflow" parameter.
   */
  private Entity w;
  /**
   * Projects currently chosen, seeded by showDlg from the workflow's usages and overwritten by the
   * ValuePopulator registered during rendering and load whenever the selectProjects input is
   * posted.
   */
  private Iterable<Entity> selected;

  /**
   * The constructors differ only in which of action controller and parent they pass; the ones
   * taking no template name use "SelectProjectsDialog".
   */
  public SelectProjectsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectProjectsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectProjectsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectProjectsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectProjectsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectProjectsDialog", templateParameters);
  }

  public SelectProjectsDialog_HtmlTemplateComponent() {
    super(null, null, "SelectProjectsDialog");
  }

  /**
   * Registers five handlers: three for events of the selectProjects widget and two routing
   * method-call events to save and cancel.
   */
  protected void initEventHandlers() {
    // Looks up the child registered under "wp" and hands it the current selection so its problem
    // list follows each added project; this assumes a render or tree build has already added that
    // child.
    addEventHandler(new TemplateEventHandler(getWidget("selectProjects").getEventName("Select"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WorkflowProblems_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectProjectsDialog_HtmlTemplateComponent.this).get("wp")).update(selected);
      }
    }));
    // Removing a project is handled exactly like adding one: the child is updated with the whole
    // current selection, not with the single removed entry.
    addEventHandler(new TemplateEventHandler(getWidget("selectProjects").getEventName("UnSelect"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WorkflowProblems_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectProjectsDialog_HtmlTemplateComponent.this).get("wp")).update(selected);
      }
    }));
    // On load, queues a JavaScript eval response that pushes the full project list and the
    // selected ids into the client widget.
    addEventHandler(new TemplateEventHandler(getWidget("selectProjects").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Emitted script has the shape cr.findGlobal("<widgetId>", []).update([{name: "A", id:
            // "<idA>"},{name: "B", id: "<idB>"}], ["<idB>"]); with B selected.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectProjects"))));
            builderContext.append("\", []).update([");
            // A comma is written before every entry but the first, so there is no trailing comma;
            // with no projects the first array is simply [].
            boolean first = true;
            // Uses IssueFolderImpl.getNullName() as the fallback when a project has no name, so
            // each entry gets a name string.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity p) {
                return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
              }
            };
            // Same project query as renderTemplate, so the client list and the HTML rows are built
            // from one source.
            for (Entity r : ListSequence.fromList(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident()))) {
              String v = renderer.invoke(r);
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              // stringLiteral escapes the value for placement between the double quotes written
              // around it.
              builderContext.append(JsStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id string comes from typeConvertManager, the same conversion used for the HTML
              // _id attributes and the selected ids, which lets the client match selected ids to
              // list entries.
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            // Second array holds only the ids of the selected projects, again comma-separated with
            // no trailing comma.
            boolean firstSelected = true;
            // registerInputValue binds selected to the posted selectProjects parameter: its
            // populator later writes the parsed Entity values back into selected, and the iterable
            // it returns is what this loop emits.
            for (Object r : Sequence.fromIterable(InputUtil.toSequence((Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() { public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {BoundValue<Iterable<Entity>> typedBv = bv;
              selected = (Iterable)typedBv.getParameterValues(Entity.class);}}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjects"), true), true)))) {
              if (!(firstSelected)) {
                builderContext.append(",");
              } else {
                firstSelected = false;
              }
              builderContext.append("\"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectProjectsDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Events on the methodCall_save and methodCall_cancel paths go straight to the bean methods
    // below.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        SelectProjectsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        SelectProjectsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id worked out here is set as the refresh target, and tryRenderHidden may end
    // rendering early for it, before any markup is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectsDlg"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Each interactive element gets a cn ref path, the template parameter attributes and an id
    // passed through checkId and HTML-escaped, the pattern repeated for every element below.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Tool strip holding a focus anchor and a close anchor, both no-op javascript links given ids
    // for the client.
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectProjectsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectProjectsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectProjectsDialog.Attach_workflow_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"bold\">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(w, "name", String.class, null)));
        builderContext.append("</span>");
      }
    }});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The input below carries the selectProjects ref, the widget whose Select, UnSelect and load
    // events are handled in initEventHandlers.
    builderContext.append("<div class=\"combobox multi\" style=\"width: 400px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjects"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjects"))));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"contentWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"comboboxList\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // hasOptions turns true on the first loop pass; if the query yields no projects, a single
    // "nomatch" row showing "<empty list>" is written instead.
    boolean hasOptions = false;
    _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity p) {
        return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
      }
    };
    for (Entity r : ListSequence.fromList(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident()))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // c is "checked" when r is in the bound selection, else "unchecked", and becomes the
      // checkbox span's second CSS class; with B selected, rows A and B render as unchecked and
      // checked.
      String c = (QueryOperations.contains(InputUtil.toSequence((Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() { public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {BoundValue<Iterable<Entity>> typedBv = bv;
      selected = (Iterable)typedBv.getParameterValues(Entity.class);}}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjects"), true), true)), r) ? "checked" : "unchecked");
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // _id uses the same typeConvertManager string as the ids in the load script.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"checkbox ");
      builderContext.append(c);
      builderContext.append("\">&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span>");
      builderContext.append(HtmlStringUtil.html(v));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    if (!(hasOptions)) {
      builderContext.appendIndent();
      builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Child "wp" receives the workflow and the current selection; an existing child from the
    // previous build is reused with new parameters, otherwise a new one is created, and without a
    // current component a detached child is built.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("workflow", w);
    childTemplateParameters.put("projects", selected);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "wp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new WorkflowProblems_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new WorkflowProblems_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The child is added under its template name, "wp", the key the Select and UnSelect handlers
    // use to find it.
    childTemplateComponent.setRefName("wp");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is built inline here, inside the center panel under the project list.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // South panel holding OK and Cancel buttons with the refs "ok" and "cancel" and localized
    // labels.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ok"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Sets up the "wp" child with the same parameters and the same reuse-or-create choice as
    // renderTemplate, but only builds the component tree, writing no markup.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("workflow", w);
    childTemplateParameters.put("projects", selected);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "wp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WorkflowProblems_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new WorkflowProblems_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  // bean methods
  public void showDlg(Entity workflow) {
    // Setting w and selected first matters because the refresh queued below renders from them.
    w = workflow;
    // Seeds the selection with the projects already using the workflow, so they appear checked
    // when the dialog opens.
    selected = ((WorkflowImpl)DnqUtils.getPersistentClassInstance(w, "Workflow")).getProjectsUsages(w);
    // Queued in order: refresh re-renders with the new state, load triggers the load event that
    // fills the client widget, then the dialog is made visible.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")).getWidgetId(), true));
  }

  public void save() {
    // The workflow is attached to the selected projects and the session flushed before the parent
    // refresh is queued, so that refresh renders the saved attachments.
    WorkflowImpl.attachWorkflowToProjects(w, selected);
    DnqUtils.getCurrentTransientSession().flush();
    // Hides the dialog and then re-renders the parent template.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
  }

  public void cancel() {
    // Only hides the dialog: nothing is saved, and w and selected keep their values until the next
    // showDlg replaces them.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectProjectsDlg")).getWidgetId(), false));
  }
}
