/*
 * Renders and drives a modal dialog for choosing which workflows are attached to a project.
 * showDlg stores the project and its attached workflows in the selected field, then queues
 * refresh, load, show and focus commands to the client. renderTemplate emits the dialog markup
 * with one checkbox row per workflow, sorted by name, and nests a child component registered as
 * "pp" that receives the rules of the selected workflows plus the project. The selected field is
 * shared state: it is rebound from posted input, read by selectRules for the child and written to
 * the project by save. Select and UnSelect events push the new rule set into an existing child,
 * and the load event sends script that fills the client multi-select with every workflow and the
 * current selection.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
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
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the workflow selection dialog; project and selected must be set through
 * showDlg before the dialog is shown, because rendering, the child component and save all read
 * them.
 */
public class SelectWorkflowsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Current workflow selection. It is set from the project's attached workflows in showDlg and
   * replaced by the value populators whenever posted input for selectWorkflowMulti is bound.
   * selectRules and save read it.
   */
  private Iterable<Entity> selected;
  /**
   * Creates the dialog as a child of another template component, with no action controller and
   * with explicit template parameters.
   */
  public SelectWorkflowsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above but without template parameters.
   */
  public SelectWorkflowsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Creates the dialog as a root component driven by an action controller, with no parent
   * component.
   */
  public SelectWorkflowsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form taking both the action controller and the parent component; the other constructors
   * pass null for the parts they omit.
   */
  public SelectWorkflowsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance using the fixed template name "SelectWorkflowsDialog" and the given
   * parameters.
   */
  public SelectWorkflowsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null,  null, "SelectWorkflowsDialog", templateParameters);
  }

  /**
   * Standalone instance using the fixed template name "SelectWorkflowsDialog" and no parameters.
   */
  public SelectWorkflowsDialog_HtmlTemplateComponent() {
    super(null,  null, "SelectWorkflowsDialog");
  }

  /**
   * Wires client events of the selectWorkflowMulti widget and the save and cancel method calls to
   * server-side code. All widget handlers act through the shared selected field or the "pp" child.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getWidget("selectWorkflowMulti").getEventName("Select"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "pp" child is looked up by the name it is registered under while rendering. The null
        // check skips the update when the child has not been built yet, so the cast and the update
        // call are never made on a missing child.
        if ((ProjectProblems_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectWorkflowsDialog_HtmlTemplateComponent.this).get("pp") != null) {
          ((ProjectProblems_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectWorkflowsDialog_HtmlTemplateComponent.this).get("pp")).update(selectRules());
        }
      }
    }));
    // UnSelect uses the same path as Select: recompute the distinct rules of the current selection
    // and hand them to the child, so checking and unchecking both keep the child in sync.
    this.addEventHandler(new TemplateEventHandler(getWidget("selectWorkflowMulti").getEventName("UnSelect"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if ((ProjectProblems_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectWorkflowsDialog_HtmlTemplateComponent.this).get("pp") != null) {
          ((ProjectProblems_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectWorkflowsDialog_HtmlTemplateComponent.this).get("pp")).update(selectRules());
        }
      }
    }));
    // On load, evaluates a script on the client that calls update on the multi-select widget with
    // two arrays: every workflow as {name, id}, then the ids of the selected ones. For example,
    // with workflows A and B and only B selected, the script reads cr.findGlobal("<widget id>",
    // []).update([{name: "A", id: "<id of A>"},{name: "B", id: "<id of B>"}], ["<id of B>"]);
    this.addEventHandler(new TemplateEventHandler(getWidget("selectWorkflowMulti").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectWorkflowMulti"))));
            builderContext.append("\", []).update([");
            // The first flag puts a comma between objects but not before the first one, which
            // keeps the array literal valid; an empty workflow list yields "[]".
            boolean first = true;
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity w) {
                return (String) PrimitiveAssociationSemantics.get(w, "name", String.class, null);
              }
            };
            // All Workflow entities are sorted ascending by name, the same query and order
            // renderTemplate uses, so the client list matches the server-rendered rows.
            for (final Entity r : Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("Workflow"), "Workflow", new SortByProperty(null, "name", true)))) {
              String v = renderer.invoke(r);
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(JsStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // Ids come from the typeConvertManager bean. The same conversion produces the
              // selected ids below and the _id attributes of the rendered rows, which lets the
              // client match entries by id. Values are escaped as JavaScript string literals
              // because they are placed inside double quotes.
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean firstSelected = true;
            // registerInputValue binds the selected field to the posted selectWorkflowMulti
            // parameter, and the result, turned into a sequence, is iterated as the current
            // selection. The populator supplies the write-back path for posted values.
            for (Object r : Sequence.fromIterable(InputUtil.toSequence((Iterable<?>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedValue = (BoundValue<Iterable<Entity>>) boundValue;
                // When the request carries values for the input, they are converted to entities
                // and replace the whole selection, not merged into it.
                selected = (Iterable) typedValue.getParameterValues(Entity.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowMulti"), true), true)))) {
              // Same comma rule as for the workflow array: no separator before the first selected
              // id.
              if (!firstSelected) {
                builderContext.append(",");
              } else {
                firstSelected = false;
              }
              builderContext.append("\"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes the second array and the update call, completing one JavaScript statement.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectWorkflowsDialog_HtmlTemplateComponent.this)));
      }
    }));


    // A client call to methodCall_save runs save on this instance.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        SelectWorkflowsDialog_HtmlTemplateComponent.this.save();
      }
    });
    // A client call to methodCall_cancel runs cancel, which only hides the dialog.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        SelectWorkflowsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Writes the dialog markup: a tools bar with focus and close links, a localized title, the
   * workflow checkbox list, the nested "pp" child, and save and cancel buttons. Each indent
   * increase is matched by a later decrease so nesting stays aligned.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter for selectWorkflowDlg. It is registered as the
    // refresh element id, so a refresh of this component replaces this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowDlg"));
    setRefreshElementId(id);
    // If tryRenderHidden returns true, it has already handled output for this id, and the full
    // markup is skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectWorkflowDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Ids are checked through the builder context and HTML-escaped before being written into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowDlg"))));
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectWorkflowDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectWorkflowDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The title passes the HTML-escaped project name into the localized message; if the project
    // has no name, IssueFolderImpl.getNullName() is used in its place.
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectWorkflowsDialog.Workflows_for_{0}", builderContext, HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(this.project, "name", String.class, IssueFolderImpl.getNullName())));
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectWorkflowMulti"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowMulti"))));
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
    // hasOptions becomes true on the first workflow. If it is still false after the loop, a single
    // "nomatch" placeholder row is rendered instead of an empty list.
    boolean hasOptions = false;
    _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity w) {
        return (String) PrimitiveAssociationSemantics.get(w, "name", String.class, null);
      }
    };
    // Same query and ascending name sort as the load script, so row order and client data agree.
    for (final Entity r : Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("Workflow"), "Workflow", new SortByProperty(null, "name", true)))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // Each row registers the selectWorkflowMulti input binding and tests whether this workflow
      // is in the resulting selection. The outcome becomes the CSS class "checked" or "unchecked"
      // on the checkbox span.
      String c = QueryOperations.contains(InputUtil.toSequence((Iterable<Entity>) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(selected, new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedValue = (BoundValue<Iterable<Entity>>) boundValue;
          selected = (Iterable) typedValue.getParameterValues(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectWorkflowMulti"), true), true)), r) ? "checked" : "unchecked";
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // The row id uses the same typeConvertManager conversion as the client script, HTML-escaped
      // for the attribute.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"checkbox ");
      builderContext.append(c);
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span>");
      // The workflow name is HTML-escaped before being written as row text.
      builderContext.append(HtmlStringUtil.html(v));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // The escaped entities make the browser show the literal text "<empty list>" rather than parse
    // it as a tag.
    if (!hasOptions) {
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      builderContext.append("nomatch");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("&lt;empty list&gt;");
      builderContext.append("</li>");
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
    // Parameters for the "pp" child: the distinct rules of the current selection and the project
    // being edited.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    {
      // The current template component is cast to this class to call selectRules, so this code
      // expects to run while this dialog is the component being built.
      childTemplateParameters.put("rules", ((SelectWorkflowsDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectRules());
      childTemplateParameters.put("project", this.project);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "pp";
        // A child named "pp" from the previous render is reused and given fresh parameters, which
        // keeps the same instance across refreshes; a new one is created only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created detached, with no controller, parent
        // or template name.
        childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "pp" matches the key the Select and UnSelect handlers use to find this child.
      childTemplateComponent.setRefName("pp");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name is what makes
        // getChildrenTemplateComponents return it in the event handlers.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its markup into the same builder, so it appears inside the jt-bl-center
      // block after the combobox.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Right-aligned footer holding the save and cancel buttons.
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
    // The wfSave and wfCancel buttons get ref paths and checked ids like the other widgets in this
    // template.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfSave"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfSave"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // Button labels come from the localizer and are HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wfCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wfCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
   * Builds the component tree without writing markup, repeating the "pp" child setup from
   * renderTemplate. It reuses an old child or creates one, attaches it to the current component,
   * and then recurses into the child's tree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    {
      // Rules are computed here as well, so the child has current parameters even when only the
      // tree is built.
      childTemplateParameters.put("rules", ((SelectWorkflowsDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectRules());
      childTemplateParameters.put("project", this.project);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "pp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child is created through its parameter-only constructor
        // and is not attached to any parent.
        childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Project whose workflows are being edited. It is set only by showDlg and read by the title, the
   * child parameters and save.
   */
  private Entity project;
  /**
   * Opens the dialog for a project. The fields are set first so the refresh that follows renders
   * with the new project and selection. Then load fills the client widget, the dialog is made
   * visible, and focus moves to the widget's search input.
   */
  public void showDlg(Entity project) {
    this.project = project;
    // The selection starts from the workflows already attached to the project, so rows for those
    // workflows render checked.
    this.selected = WorkflowImpl.getAttached(this.project);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The dialog widget is found by the selectWorkflowDlg parameter and shown through
    // HtmlDialog.setVisible with true.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")).getWidgetId(), true));
    // Sends a script that focuses the multi-select's searchInput, so typing filters the list at
    // once.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectWorkflowMulti"))));
        builderContext.append("\", []).searchInput.focus();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Attaches the current selection to the project and flushes the current transient session so the
   * change is stored before the dialog closes. The parent component is then refreshed so its view
   * reflects the new attachments.
   */
  public void save() {
    WorkflowImpl.attach(this.project, selected);
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
  }

  /**
   * Hides the dialog without touching the project. The selected field keeps any unsaved choices,
   * but the next showDlg reloads it from the project.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectWorkflowDlg")).getWidgetId(), false));
  }

  /**
   * Returns the distinct union of the "rules" association across all selected workflows. For
   * example, if workflows A and B both hold rule R and B also holds S, the result holds R and S
   * once each.
   */
  public Iterable<Entity> selectRules() {
    return QueryOperations.selectManyDistinct(this.selected, "rules");
  }
}
