/*
 * Runs a dialog for choosing which rules of a workflow are active for a project. showDlg stores
 * the project and workflow, seeds selected with the workflow rules already linked to the project,
 * and queues refresh, load, show and focus responses. renderTemplate writes the dialog HTML: a
 * multi-select combobox of the workflow's rules sorted by name, each checked when it is in
 * selected, then a child "wp" ProjectProblems component fed the project and the current selection,
 * then OK and Cancel buttons. Posted selections rebind selected through a ValuePopulator, and the
 * Select and UnSelect handlers push it to the child. save attaches the selection, flushes the
 * session, hides the dialog and refreshes the parent component. The three fields are shared by
 * showDlg, rendering and every handler, and rendering reads workflow as set by showDlg.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component behind the rule selection dialog; its state lives only in the three fields
 * below, which the handlers and both render passes read.
 */
public class SelectRulesDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Current rule selection: set by showDlg from the stored links, then replaced by posted values
   * via the ValuePopulator registered in rendering. Passed to the child as "rules" and to
   * WorkflowRuleImpl.attach on save.
   */
  private Iterable<Entity> selected;
  /**
   * Workflow whose rules fill the combobox and title; assigned only in showDlg.
   */
  private Entity workflow;
  /**
   * Project the rules are attached to; assigned only in showDlg, passed to the child and to
   * attach.
   */
  private Entity project;

  /**
   * Constructors only forward to TemplateComponent; those given a parent are created as child
   * components, those given a controller as roots.
   */
  public SelectRulesDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectRulesDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectRulesDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectRulesDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component registers itself as "SelectRulesDialog".
   */
  public SelectRulesDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectRulesDialog", templateParameters);
  }

  public SelectRulesDialog_HtmlTemplateComponent() {
    super(null, null, "SelectRulesDialog");
  }

  /**
   * Registers five handlers: Select, UnSelect and load events of the selectRuleMulti widget, plus
   * the save and cancel method-call events.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("selectRuleMulti").getEventName("Select"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The child map is keyed by template name and "wp" is the name given in renderTemplate;
        // the cast result may be null, which updateWpOnSelect tolerates. The child gets whatever
        // selected holds when the event is handled.
        updateWpOnSelect(((ProjectProblems_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectRulesDialog_HtmlTemplateComponent.this).get("wp")), selected);
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("selectRuleMulti").getEventName("UnSelect"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        updateWpOnUnSelect(((ProjectProblems_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(SelectRulesDialog_HtmlTemplateComponent.this).get("wp")), selected);
      }
    }));
    // On load, sends a script that fills the client widget with two arrays: every rule as {name,
    // id}, then the ids of the selected rules.
    addEventHandler(new TemplateEventHandler(getWidget("selectRuleMulti").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectRulesDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // stringLiteral escapes the widget id so it can sit inside the double-quoted JS
            // string.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectRuleMulti"))));
            builderContext.append("\", []).update([");
            boolean first = true;
            // Option label is the rule's name property, with null as the fallback value.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity r) {
                return (String)PrimitiveAssociationSemantics.get(r, "name", String.class, null);
              }
            };
            // Same query and ascending name sort as renderTemplate, so the client list follows the
            // server-rendered order.
            for (Entity r : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(workflow, "rules"), "WorkflowRule", new SortByProperty(null, "name", true)))) {
              String v = renderer.invoke(r);
              // Comma goes before every element but the first; three rules give "{…},{…},{…}" with
              // no trailing comma, and no rules give an empty array.
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(JsStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id is the entity run through the typeConvertManager bean, the same conversion
              // used for the _id attributes and the selected-id array, so the client can match
              // selections to options.
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean _first = true;
            // registerInputValue binds the posted selectRuleMulti parameter to selected and
            // returns the current value, which is iterated here to list the selected ids.
            for (Object r : Sequence.fromIterable(InputUtil.toSequence(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedValue = boundValue;
                // Posted string values are converted to Entity objects and replace the whole
                // selection.
                selected = (Iterable<Entity>)typedValue.getParameterValues(Entity.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMulti"), true), true))))) {
              if (!(_first)) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              builderContext.append("\"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes both arrays and the call, giving e.g. cr.findGlobal("w1", []).update([{name:
            // "A", id: "x"}], ["x"]);
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectRulesDialog_HtmlTemplateComponent.this)));
      }
    }));
    // save and cancel are reached through the method-call event paths rather than widget events.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        SelectRulesDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        SelectRulesDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Writes the dialog markup into builderContext; the child "wp" is built inline between the
   * combobox and the buttons.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root element id comes from the full labeled name of selectRulesDlg and becomes the
    // refresh element, so a refresh replaces this whole dialog.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRulesDlg")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Each widget element carries its ref path in cn and an id checked through checkId and
    // HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRulesDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRulesDlg")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel selectWorkflowDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeRuleDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeRuleDlg")})));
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
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectRulesDialog.Active_rules_for_{0}", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get(workflow, "name", String.class, null))});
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
    builderContext.append("<div class=\"combobox multi\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRuleMulti"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMulti")})));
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
    // hasOptions stays false only when the workflow has no rules, which triggers the placeholder
    // item below.
    boolean hasOptions = false;
    _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity r) {
        return (String)PrimitiveAssociationSemantics.get(r, "name", String.class, null);
      }
    };
    for (Entity r : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(workflow, "rules"), "WorkflowRule", new SortByProperty(null, "name", true)))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // For every rule the selected binding is registered again and tested for containment of r;
      // the result becomes the checkbox CSS class, "checked" or "unchecked".
      String c = (QueryOperations.contains(InputUtil.toSequence(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedValue = boundValue;
          selected = (Iterable<Entity>)typedValue.getParameterValues(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMulti"), true), true))), r) ? "checked" : "unchecked");
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // _id uses the same typeConvertManager conversion as the ids sent by the load handler.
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
      // Rule names are HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html(v));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Empty workflow: a single item with _id "nomatch" showing an escaped "<empty list>" text.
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
    // Child parameters carry project and the current selection as "rules". An existing child named
    // "wp" from the previous render is reused with fresh parameters; otherwise a new one is made.
    // With no current component a detached instance is created.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("project", project);
    childTemplateParameters.put("rules", selected);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "wp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name "wp" lets the child be addressed by that name; the add below keys it by
    // template name, which the Select and UnSelect handlers look up.
    childTemplateComponent.setRefName("wp");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup into the same builder, so it appears inside the jt-bl-wrapper
    // block.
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
    // OK and Cancel labels are localized through General.OK and General.Cancel and HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rOk")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.OK", new Object[]{})));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rCancel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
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

  /**
   * Builds the component tree without markup, mirroring the child creation in renderTemplate with
   * the same parameters so the "wp" child exists for event handling. The reuse-or-create order is
   * reversed but the result matches.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("project", project);
    childTemplateParameters.put("rules", selected);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "wp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registered under its template name, "wp" for both the reused and new child.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Uses the single-argument constructor here, unlike the four-argument one in renderTemplate.
      childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Opens the dialog for a project and workflow; must run before rendering so workflow and project
   * are set.
   */
  public void showDlg(Entity project, Entity workflow) {
    this.project = project;
    this.workflow = workflow;
    // Initial selection is the workflow's rules whose projects link equals the given project, i.e.
    // the rules already active there.
    selected = QueryOperations.query(AssociationSemantics.getToMany(this.workflow, "rules"), "WorkflowRule", new LinkEqual("projects", this.project));
    // Responses are queued in order: re-render with the new fields, load, make the dialog visible,
    // then focus the search input.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The dialog widget is found by the parameter name built from selectRulesDlg, the same id used
    // for the root div.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectRulesDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectRulesDlg")).getWidgetId(), true));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectRuleMulti"))));
        // Focuses the combobox search input so the user can type straight away.
        builderContext.append("\", []).searchInput.focus();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Commits the current selection for the project and workflow.
   */
  public void save() {
    WorkflowRuleImpl.attach(project, workflow, selected);
    // Flushing comes before the responses are queued, so the parent refresh renders after the
    // session has written the attached rules.
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectRulesDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectRulesDlg")).getWidgetId(), false));
    // The parent is refreshed, not this dialog, so views outside the dialog reflect the new rule
    // set.
    Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
  }

  /**
   * Only hides the dialog; stored links are untouched, and the next showDlg re-seeds selected from
   * them, dropping unsaved choices.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectRulesDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectRulesDlg")).getWidgetId(), false));
  }

  /**
   * Passes the whole current selection, not just the changed rule, to the child's update; skipped
   * when no "wp" child is registered.
   */
  private static void updateWpOnSelect(ProjectProblems_HtmlTemplateComponent component, Iterable<Entity> selected) {
       if (null != component) {
           component.update(selected);
       }
   }

  /**
   * Same body as updateWpOnSelect: unselecting also sends the full remaining selection.
   */
  private static void updateWpOnUnSelect(ProjectProblems_HtmlTemplateComponent component, Iterable<Entity> selected) {
       if(null != component) {
           component.update(selected);
       }
   }

}
