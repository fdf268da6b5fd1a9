/*
 * Renders and serves a settings form for one custom field's prototype: a name box, a type
 * combobox, visible and private checkboxes and, when the prototype is editable in more than one
 * visible project, a multi-select list of the projects a change should reach. update loads the
 * field's prototype into a CustomFieldPrototypeMasterInfo, counts visible and hidden usages, picks
 * the starting target project and decides whether the prototype can be edited in place or must be
 * cloned. renderTemplate writes the HTML and binds each input to a populator that copies posted
 * values back into this component's fields or into info. The save handler rebuilds the strategy,
 * validates the trimmed name, applies the change and then calls the caller's onSave callback.
 * info, name and the project sets are set only by update, so update has to run before rendering or
 * any handler.
 */
package jetbrains.charisma.customfields.ui;

import jetbrains.charisma.customfields.ui.prototypeMaster.FieldTypeInfo;
import jetbrains.mps.internal.collections.runtime.ISelector;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.customfields.ui.prototypeMaster.CloneStrategy;
import jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo;
import jetbrains.charisma.customfields.ui.prototypeMaster.EditStrategy;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectCustomFieldSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Custom field entity whose prototype is edited; passed to the breadcrumb child and reloaded by
   * the cancel handler through update.
   */
  private Entity field;
  /**
   * True when the prototype may be changed in place with an EditStrategy, false when it is cloned
   * for the chosen projects with a CloneStrategy; set by update and recomputed by the
   * multiProjects Select and UnSelect handlers.
   */
  private boolean editable;
  /**
   * Projects the save applies to; update starts it as the single "project" template parameter, and
   * the multiProjects populators replace it with the posted selection.
   */
  private Iterable<Entity> affectedProjects;
  /**
   * Projects in which the prototype is editable, taken from the usage info; they are the options
   * of the multiProjects list.
   */
  private Iterable<Entity> visibleProjects;
  /**
   * Number of projects that use the prototype but are not in visibleProjects: used count minus
   * visibleUsage, so 5 using projects with 3 editable gives 2.
   */
  private int invisibleUsage;
  /**
   * Size of visibleProjects; the project selector is rendered only when this is above 1.
   */
  private int visibleUsage;
  /**
   * Master info for the prototype, holding its prototype info (name, type, visibility, privacy),
   * its project usage and the current strategy; update replaces it on each call.
   */
  private CustomFieldPrototypeMasterInfo info;
  /**
   * Value of the name text box; bound to the nameSelector input and trimmed before validation on
   * save.
   */
  private String name;
  /**
   * The constructors only forward to TemplateComponent, passing null for whichever of controller
   * or parent is not given.
   */
  public ProjectCustomFieldSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ProjectCustomFieldSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ProjectCustomFieldSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ProjectCustomFieldSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without a template name the component uses "ProjectCustomFieldSettings".
   */
  public ProjectCustomFieldSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldSettings", templateParameters);
  }
  public ProjectCustomFieldSettings_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldSettings");
  }

  /**
   * Registers six server-side handlers, each keyed by a widget's client event name; they act on
   * the shared fields and answer by adding command responses to the current request.
   */
  protected void initEventHandlers() {
    // Save click: builds the strategy from the current state, validates the name and applies the
    // prototype change.
    addEventHandler(new TemplateEventHandler(getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The strategy is rebuilt here rather than kept from update because editable and
        // affectedProjects may have changed through the Select and UnSelect handlers and posted
        // values, so a CloneStrategy receives the projects as now selected.
        Entity prototype = info.getPrototype();
        info.setStrategy((editable ? new EditStrategy(prototype) : new CloneStrategy(prototype, affectedProjects)));

        // Trimming makes "  Priority  " and "Priority" the same name; a null name stays null and
        // checkPrototypeName then rejects it as empty.
        name = trim(name);
        // checkPrototypeName has already queued its own error message; this branch also highlights
        // the input of the widget named by the nameSelector request parameter with "Invalid name".
        if (!checkPrototypeName(name)) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("nameSelector")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("nameSelector")).getWidgetId(), "Invalid name", true, true));
        } else {
          // The name is written into prototype info only after it passed validation, so apply
          // never sees a rejected name.
          info.getPrototypeInfo().setPrototypeName(name);
          try {
            // apply carries out the change through the chosen strategy; onSave runs only when
            // apply returns without a MasterException, so the caller moves on only after success.
            info.apply();
            ((_FunctionTypes._void_P0_E0)ProjectCustomFieldSettings_HtmlTemplateComponent.this.getTemplateParameters().get("onSave")).invoke();
          } catch (MasterException exception) {
            // A failed apply leaves the form as it is and shows the exception's message as an info
            // message.
            Widget.addCommandResponseSafe(ProjectCustomFieldSettings_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectCustomFieldSettings_HtmlTemplateComponent.this, exception.getMessage()));
          }
        }
      }
    })
    );
    // Cancel click (the button is labelled Reset): discards all edits by reloading state from the
    // stored field, then refreshes the whole component.
    addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // update builds a new info from the entity, so edited name, type, flags and project
        // selection held in the old info are dropped, and affectedProjects goes back to the page's
        // project.
        ProjectCustomFieldSettings_HtmlTemplateComponent.this.update(field);
        Widget.addCommandResponseSafe(ProjectCustomFieldSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldSettings_HtmlTemplateComponent.this));
      }
    })
    );
    // Select on the project list: in-place editing stays allowed only when there are no hidden
    // usages and the selection covers every visible project.
    addEventHandler(new TemplateEventHandler(getWidget("multiProjects").getEventName("Select"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Example: invisibleUsage 0, visibleUsage 3 and 3 selected projects gives true; 2 selected
        // gives false, so save clones the prototype for those 2.
        editable = invisibleUsage == 0 && QueryOperations.getSize(affectedProjects) == visibleUsage;
      }
    })
    );
    // UnSelect on the project list: editable is true only with no hidden usages and an empty
    // selection, which the form text treats as all projects.
    addEventHandler(new TemplateEventHandler(getWidget("multiProjects").getEventName("UnSelect"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Example: invisibleUsage 0 and the last selected project unselected gives true; any
        // remaining selection or any hidden usage gives false.
        editable = invisibleUsage == 0 && QueryOperations.isEmpty(affectedProjects);
      }
    })
    );
    // Load on the type combobox: the client sends prefix and skip, and the reply is the JavaScript
    // built by gettypeSelectorData, evaluated on the client.
    addEventHandler(new TemplateEventHandler(getWidget("typeSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = gettypeSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    })
    );
    // load on the project list: answers with a script that finds the multiProjects widget by id
    // and calls update with two arrays, all visible projects as name and id pairs, then the ids of
    // the affected projects.
    addEventHandler(new TemplateEventHandler(getWidget("multiProjects").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // stringLiteral escapes each value placed between the quotes so the generated
            // JavaScript stays a valid string literal.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId((TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "multiProjects")))));
            builderContext.append("\", []).update([");
            {
              boolean first = true;
              // A project's label is its name property, or "<noname>" when the property has no
              // value.
              _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity entity) {
                  return (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>");
                }
              };
              for (Entity r : Sequence.fromIterable(ProjectCustomFieldSettings_HtmlTemplateComponent.this.visibleProjects)) {
                String v = renderer.invoke(r);
                // The first flag puts commas only between items; with no visible projects the
                // first array is written as [].
                if (!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{name: \"");
                builderContext.append(JsStringUtil.stringLiteral(v));
                builderContext.append("\", id: \"");
                // The project id is the entity's string form from the typeConvertManager bean, the
                // same conversion renderTemplate uses for each list item's _id.
                builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\"}");
              }
            }
            builderContext.append("], [");
            {
              boolean firstAffected = true;
              // Registers affectedProjects as the multi-valued bound value of the multiProjects
              // input and iterates the value registerInputValue returns, turned into a sequence by
              // InputUtil.toSequence.
              for (Entity r : Sequence.fromIterable(InputUtil.<Entity>toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(ProjectCustomFieldSettings_HtmlTemplateComponent.this.affectedProjects, new ValuePopulator() {
                public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                  BoundValue<Iterable<Entity>> typedValue = (BoundValue<Iterable<Entity>>)boundValue;
                  // On a later post the populator replaces affectedProjects with the posted values
                  // converted to Entity.
                  ProjectCustomFieldSettings_HtmlTemplateComponent.this.affectedProjects = (Iterable<Entity>)typedValue.getParameterValues(Entity.class);
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects"), true), true)))) {
                // Same comma rule as the first array; no affected projects gives [].
                if (!firstAffected) {
                  builderContext.append(",");
                } else {
                  firstAffected = false;
                }
                builderContext.append("\"");
                builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\"");
              }
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ProjectCustomFieldSettings_HtmlTemplateComponent.this)));
      }
    })
    );
  }
  /**
   * Writes the form: an outer panel div, the breadcrumb and usage child components, a fieldset
   * with name, type, visible and private rows plus the optional project selector, then a panel
   * with the Save and Reset buttons.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id;
    // The element id comes from the request parameter for the bundle name, and becomes the refresh
    // element id so a refresh replaces this div.
    id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundle"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId yields the id for the bundle element, HTML-escaped before it is placed in the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundle"))));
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
        // The breadcrumb child gets its back label, the field entity and the request parameter
        // name "field".
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("backLabel", "Project Fields");
        childTemplateParameters.put("field", field);
        childTemplateParameters.put("fieldParameterName", "field");
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "breadcrumb";
          // A child kept from a previous render is reused with the new parameters; only when none
          // exists is a new one created, so its state carries over between renders.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new FieldSettingsBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no parent to attach to, so a standalone breadcrumb
          // is created and given the parameters afterwards.
          childTemplateComponent = new FieldSettingsBreadcrumb_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("breadcrumb");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // The child is added to the current component under its template name before it is built
          // into the output.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The usage note child receives the project usage info of the current info, so it reflects
        // the state loaded by update.
        childTemplateParameters.put("uInfo", info.getProjectUsageInfo());
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "usage";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            // Same reuse-or-create rule as for the breadcrumb, under the child name "usage".
            childTemplateComponent = new ProjectCustomFieldUsageNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ProjectCustomFieldUsageNote_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("usage");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the nameSelector input id taken from the request
    // parameters.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector")));
    builderContext.append("\">Field name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the posted parameter name for nameSelector, so the populator below
    // receives what the user typed.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Registers name as the bound value of nameSelector and writes the returned value, escaped, as
    // the box's text; the populator copies the posted string back into name, which the save
    // handler then trims and validates.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(name, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>)boundValue;
        ProjectCustomFieldSettings_HtmlTemplateComponent.this.name = (String)typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Field should have the unique name</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typeSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector")));
    builderContext.append("\">Field type</label>");
    builderContext.appendNewLine();
    // The type name is registered once and kept in value, so the same string feeds _valueId, the
    // input text and valueId; the populator writes a posted type name into prototype info.
    final String value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.info.getPrototypeInfo().getTypeName(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>)boundValue;
        ProjectCustomFieldSettings_HtmlTemplateComponent.this.info.getPrototypeInfo().setTypeName((String)typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typeSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    // TypeConverterUtil turns the type name into the id string the combobox uses to mark the
    // current choice.
    builderContext.append(HtmlStringUtil.html(jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    // The type input is disabled when the strategy offers no types, so no conversion can be
    // picked.
    if (Sequence.fromIterable(this.info.getStrategy().getTypesToShow()).isEmpty()) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no current type the input gets the class "empty" and, below, an empty text value.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The renderer returns the type name unchanged; null is written as "".
    builderContext.append(HtmlStringUtil.html(value == null ? "" : new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String type) {
        return type;
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Available field type coversions</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isVisibleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisibleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible")));
    builderContext.append("\">Visible</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isVisible"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The visible checkbox is checked when InputUtil.toBoolean reads the registered visibility as
    // true; the populator writes the posted boolean into prototype info's visibility.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(info.getPrototypeInfo().getVisibility(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
        ProjectCustomFieldSettings_HtmlTemplateComponent.this.info.getPrototypeInfo().setVisibility((boolean)typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">The field is shown in the issues list</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isPrivateLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivateLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate")));
    builderContext.append("\">Private</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isPrivate"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Same binding as the visible checkbox, for the prototype's privacy flag.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(info.getPrototypeInfo().getPrivacy(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
        ProjectCustomFieldSettings_HtmlTemplateComponent.this.info.getPrototypeInfo().setPrivacy((boolean)typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">The field is only available for users with specific permissions</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The selector is shown only when the prototype is editable in two or more visible projects;
    // with one or none there is nothing to pick and affectedProjects stays the page's project from
    // update.
    if (visibleUsage > 1) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"cf-edit-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
      builderContext.append("\"");
      builderContext.append(">Select projects, for which the field should be modified</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"combobox multi cf-select-project\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiProjects"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects"))));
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
      {
        // hasOptions records whether any project was listed; when none was, a single placeholder
        // item with _id "nomatch" is written.
        boolean hasOptions = false;
        _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity entity) {
            // Options are labelled like the load handler's items: the name property or "<noname>".
            return (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>");
          }
        };
        for (Entity r : Sequence.fromIterable(visibleProjects)) {
          hasOptions = true;
          String v = renderer.invoke(r);
          // An option is marked checked when the value registered for multiProjects contains this
          // project; the same binding is registered on each pass, with a populator that sets
          // affectedProjects from the posted values.
          String c = (QueryOperations.contains(InputUtil.<Entity>toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(affectedProjects, new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Iterable<Entity>> typedValue = (BoundValue<Iterable<Entity>>)boundValue;
              ProjectCustomFieldSettings_HtmlTemplateComponent.this.affectedProjects = (Iterable<Entity>)typedValue.getParameterValues(Entity.class);
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects"), true), true)), r) ? "checked" : "unchecked");
          builderContext.appendIndent();
          builderContext.append("<li _id=\"");
          // The item's _id is the typeConvertManager string of the project, the same id the load
          // handler sends.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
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
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("If no projects are selected, the field will be modified for all projects ");
      builderContext.appendNewLine();
      // The extra text is added only when some projects using the prototype are hidden from this
      // user.
      if (invisibleUsage > 0) {
        builderContext.append("you can modify");
      }
      builderContext.appendIndent();
      builderContext.append("");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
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
    // Save and Reset buttons; their click events reach the saveButton and cancelButton handlers
    // registered in initEventHandlers.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button btn\"");
    builderContext.append(">Reset</button>");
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
   * Builds the breadcrumb and usage children without writing HTML, using the same child names and
   * parameters as renderTemplate so either path sets up the same children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("backLabel", "Project Fields");
      childTemplateParameters.put("field", field);
      childTemplateParameters.put("fieldParameterName", "field");
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "breadcrumb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A child kept from before is reused with new parameters, otherwise created under this
        // component; either way it is added under its template name.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FieldSettingsBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created from the parameters alone and not
        // attached to any parent.
        childTemplateComponent = new FieldSettingsBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The usage child again gets the project usage info of the current info.
      childTemplateParameters.put("uInfo", info.getProjectUsageInfo());
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "usage";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ProjectCustomFieldUsageNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ProjectCustomFieldUsageNote_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Loads all form state from a custom field and sets the starting strategy; the cancel handler
   * calls it too, which discards unsaved edits.
   */
  public void update(final Entity field) {
    this.field = field;
    // The prototype is read through the field's to-one "prototype" association and wrapped in a
    // fresh master info.
    Entity prototype = AssociationSemantics.<Entity>getToOne(field, "prototype");
    info = new CustomFieldPrototypeMasterInfo(prototype);
    name = info.getPrototypeInfo().getPrototypeName();
    // Only editable projects become options; the hidden count is the rest of the using projects.
    visibleProjects = info.getProjectUsageInfo().getEditableProjects();
    visibleUsage = QueryOperations.getSize(visibleProjects);
    // Example: used by 4 projects of which 3 are editable gives visibleUsage 3 and invisibleUsage
    // 1.
    invisibleUsage = QueryOperations.getSize(info.getProjectUsageInfo().getUsedProjects()) - visibleUsage;
    // The first target is just the page's "project" template parameter.
    affectedProjects = QueryOperations.<Entity>singleton((Entity)getTemplateParameters().get("project"));
    // In-place editing starts allowed only when the prototype is used by exactly one project and
    // that project is visible: used 1 and visible 1 gives EditStrategy, used 3 and visible 2 gives
    // CloneStrategy.
    editable = invisibleUsage == 0 && visibleUsage == 1;
    // The strategy is set now because renderTemplate asks it for the types to show; the save
    // handler rebuilds it before applying.
    info.setStrategy((editable ? new EditStrategy(prototype) : new CloneStrategy(prototype, affectedProjects)));
  }
  /**
   * Checks a name in a fixed order; the first failing check queues its error message and returns
   * false, so at most one message is shown per save.
   */
  private boolean checkPrototypeName(String newName) {
    if (newName == null || newName.length() == 0) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Field name can not be empty"));
      return false;
    } else if (!info.getStrategy().isValidName(newName)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, info.getStrategy().getWrongNameErrorMessage()));
      return false;
    } else if (PredefinedField.isPredefinedFieldName(newName)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Field name clashes with predefined field name"));
      return false;
    } else if (!org.apache.commons.lang.StringUtils.containsNone(newName, ":")) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Field name shouldn't contain character \":\""));
      return false;
    }
    return true;
  }
  /**
   * Builds a script that assigns an array of the strategy's type names to a and passes it to the
   * typeSelector widget's update method.
   */
  public String gettypeSelectorData(final String prefix, final Integer skip) {
    // The strategy's FieldTypeInfo entries are mapped to their names; these names serve as both
    // label and value.
    final Iterable<String> records = Sequence.fromIterable(info.getStrategy().getTypesToShow()).select(new ISelector<FieldTypeInfo, String>() {
      public String select(FieldTypeInfo it) {
        return it.getName();
      }
    });
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // from starts at 0 and to at the full count, so the loop below writes every type: with 5 types
    // it writes all 5.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        {
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String type) {
              return type;
            }
          };
          int count = 0;
          // Iteration starts after from records and writes at most to records.
          Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
          while (iter.hasNext() && count < to.value) {
            count++;
            String r = iter.next();
            String v = renderer.invoke(r);
            // Commas go only between items; no types gives the empty array [].
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            // Each item is an object with text, id and empty false; the id is the
            // typeConvertManager string of the name.
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\", id: \"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // If records remain after to items, size is capped at to; otherwise size becomes from
          // plus the number written and exactSize is set, which is the case when to equals the
          // full count.
          if (iter.hasNext()) {
            // too many records
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The script ends by finding the typeSelector widget by its id and calling update with the
        // array a.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId((TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "typeSelector")))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null-safe trim: null stays null and "  Priority  " becomes "Priority".
   */
  public static java.lang.String trim(java.lang.String text) {
    return text == null ? null : text.trim();
  }
}
