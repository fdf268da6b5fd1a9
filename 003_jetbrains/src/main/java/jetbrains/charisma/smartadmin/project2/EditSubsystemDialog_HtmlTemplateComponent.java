/*
 * Renders an HTML dialog that edits the name and default assignee of a project subsystem, or
 * creates a new subsystem, and handles its Ok, Cancel and combobox events. The template parameters
 * map is the state the methods share: showDlg stores subsystem "s" and project "p", then asks the
 * client to refresh, load, show the dialog and focus the name field. When the form comes back,
 * doPopulateBindings first creates "s" in project p's subsystem bundle if it is null. After that,
 * the registered populators copy the posted name and owner into "s". save then commits and passes
 * "s" to the caller's "onSave" closure, while cancel aborts; both hide and unload the dialog. The
 * default assignee combobox gets its choices through a separate Load event, whose handler answers
 * with JavaScript that fills the list.
 */
package jetbrains.charisma.smartadmin.project2;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "EditSubsystemDialog" template; its state lives in the inherited
 * template parameters and in the executor that createExecutor sets.
 */
public class EditSubsystemDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Builds a child of a parent component with no action controller, under the given template name
   * and parameters.
   */
  public EditSubsystemDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditSubsystemDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Builds a root component driven by an action controller, with no parent component.
   */
  public EditSubsystemDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditSubsystemDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Builds a standalone root component under the fixed template name "EditSubsystemDialog"; the
   * no-argument constructor below does the same without parameters.
   */
  public EditSubsystemDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditSubsystemDialog", templateParameters);
  }

  public EditSubsystemDialog_HtmlTemplateComponent() {
    super(null, null, "EditSubsystemDialog");
  }

  /**
   * Registers six handlers. Two are click events of the Ok and Cancel buttons, and one is the Load
   * event of the defaultAssignee combobox. The other three are named event paths that let client
   * script call save, cancel and showDlg directly.
   */
  @Override
  protected void initEventHandlers() {
    // The click event name is taken from the "cancelSubsystem" button rendered in renderTemplate,
    // so renaming that widget there must be matched here.
    addEventHandler(new TemplateEventHandler(getWidget("cancelSubsystem").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditSubsystemDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("saveSubsystem").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditSubsystemDialog_HtmlTemplateComponent.this.save();
      }
    }));
    // Fired when the combobox asks for its choices; the answer is a JavaScript eval response, not
    // a re-render of the template.
    addEventHandler(new TemplateEventHandler(getWidget("defaultAssignee").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Choices are the assignees of project "p" (set by showDlg), sorted by fullName. If "p" is
        // missing, this handler cannot produce a list.
        Iterable<Entity> records = SortOperations.sort("User", "fullName", new StaticTypedIterableDecorator("User", IssueAssigneeService.getAssignees((Entity)getTemplateParameters().get("p"))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return (String)PrimitiveAssociationSemantics.get(it, "fullName", String.class, null);
          }
        }), true);
        // Emits one script line that replaces the combobox entries. For two assignees it yields
        // cr.findGlobal("<widget id>", []).update([{text: "<no user>", id: "", empty: true,
        // styleClass: "empty"},{text: "<name 1>", id: "<id 1>", empty: false, styleClass:
        // ""},{text: "<name 2>", id: "<id 2>", empty: false, styleClass: ""}]);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Every value placed between JavaScript quotes here goes through stringLiteral,
            // including the widget id, the entry texts and the entity ids.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("defaultAssignee").getWidgetId()));
            builderContext.append("\", []).update([");
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("<no user>"));
            builderContext.append("\", id: \"");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            // the "<no user>" entry always comes first, so every record is preceded by a comma
            boolean first = false;
            // Uses the same visible-name-with-login text as the rendered input value in
            // renderTemplate, so a chosen entry and the initial input text look alike.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity user) {
                return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
              }
            };
            // Records are written in the sorted order from the Load handler, after the fixed "<no
            // user>" entry; an empty assignee list leaves that entry as the only choice.
            for (Entity r : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The entry id is the typeConvertManager string of the user. renderTemplate writes
              // the current owner into _valueId and valueId with the same conversion, so the
              // client can match the selected entry by id.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"");
              builderContext.append("\"}");
            }
            // Closes the entry array and the update call that were opened before the loop.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditSubsystemDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Event paths named methodCall_* let client code invoke save, cancel and showDlg by name; the
    // save and cancel paths run the same methods as the buttons.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        EditSubsystemDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditSubsystemDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    // Reads both arguments from the event parameters "__param__sub" and "__param__p", converted to
    // entities, and passes them in that order to showDlg.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        EditSubsystemDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param__sub", Entity.class), ControllerOperations.getEventParameter("__param__p", Entity.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // This executor joins the transaction of the event being handled: save commits the edits of
    // its event, cancel rolls them back.
    executor = new LongTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, falling back to this component's labeled name
    // for "editSubsystemDlg". It is registered as the refresh element, so refresh responses
    // replace this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editSubsystemDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it wrote the output, nothing more is rendered here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Each widget element gets a cn attribute with its ref path, the template parameter
    // attributes, and an id checked through checkId; the widgets below follow the same pattern.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editSubsystemDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editSubsystemDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 450px\"");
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
    // The close link is rendered with an id and ref path like the other widgets; initEventHandlers
    // registers no handler for it.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditSubsystemDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditSubsystemDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // Fixed dialog title; the same text is shown whether an existing subsystem is edited or a new
    // one is about to be created.
    builderContext.append("Subsystem");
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
    {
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
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // The label's for attribute uses the same id lookup as the input's id, an "id" parameter
          // or the labeled input name, so the label points at the name field.
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subsystemNameLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subsystemNameLabel"))));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subsystemName")));
          builderContext.append("\">");
          builderContext.append("Name");
          builderContext.append("</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The name attribute is the labeled input name of "subsystemName". The posted text
          // arrives under it, where both the populator and doPopulateBindings read it.
          builderContext.append("<input");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subsystemName"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subsystemName"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subsystemName"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"text\"");
          builderContext.append(" value=\"");
          // Shows nothing when the name property has no value. On submit, the populator
          // writes the posted text back into the name of "s" and records a field binding on that
          // entity's id and field.
          builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("s")), "name", String.class, null), new ValuePopulator() {
            // The populator looks up "s" again at populate time rather than keeping the
            // render-time entity. A subsystem created by doPopulateBindings for a new dialog is
            // the one that gets the name.
            public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
              BoundValue<String> typedBv = (BoundValue<String>)bv;
              PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("s")), "name", typedBv.getParameterValue(String.class), String.class);
              typedBv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("s")).getId(), "name"));
            }
          }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subsystemName")), false)));
          builderContext.append("\"");
          builderContext.append("/>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      {
        builderContext.appendIndent();
        // Writes an empty indented line between the two field groups; it has no effect on the
        // markup structure.
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultAssigneeLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultAssigneeLabel"))));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultAssignee")));
          builderContext.append("\">");
          builderContext.append("Default Assignee");
          builderContext.append("</label>");
          builderContext.appendNewLine();
          // Registers the current default assignee as a bound value. On submit, the populator sets
          // the chosen entity, or none, as owner of "s" and records a field binding for
          // it.
          final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("s")), "owner"), new ValuePopulator() {
            // As with the name field, "s" is read at populate time, so the owner is set on the
            // subsystem that exists after doPopulateBindings has run.
            public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
              BoundValue<Entity> typedBv = (BoundValue<Entity>)bv;
              DirectedAssociationSemantics.setToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("s")), "owner", typedBv.getParameterValue(Entity.class));
              typedBv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("s")).getId(), "owner"));
            }
          }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultAssignee")), false);
          {
            // Combobox markup: the outer div carries the current value id in _valueId, and the
            // inner input carries the posted name, the display text and valueId; the arrow link
            // opens the list.
            builderContext.appendIndent();
            builderContext.append("<div cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultAssignee"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultAssignee"))));
            builderContext.append("\" _valueId=\"");
            // Both _valueId here and valueId on the input hold the typeConvertManager string of
            // the current owner, the same form the Load handler uses as entry ids.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
            builderContext.append("\" class=\"combobox\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<div class=\"inputWrapper\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<input name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultAssignee"))));
            builderContext.append("\" autocomplete=\"off\"");
            builderContext.append(" class=\"");
            // With no owner, the input gets class "empty" and the text "<no user>", matching the
            // empty entry's styleClass and text in the Load list.
            if (EntityOperations.equals(value, null)) {
              builderContext.append("empty");
            }
            builderContext.append("\"");
            builderContext.append(" value=\"");
            // With an owner, the text is its visible name with login, produced the same way as the
            // Load handler's renderer.
            builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "<no user>" : new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity user) {
                return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
              }
            }.invoke(value))));
            builderContext.append("\"");
            builderContext.append(" valueId=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
            builderContext.append("\"");
            builderContext.append("/>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<a class=\"arrow\">");
            builderContext.append("&nbsp;");
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-descr\">");
          // Explanatory text under the combobox; nothing in this component acts on the default
          // assignee beyond storing it as the subsystem's owner.
          builderContext.append("Newly created unassigned issues will be automatically assigned to this user");
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // South panel with the Ok and Cancel buttons, aligned right.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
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
      {
        builderContext.appendIndent();
        // The Ok button's ref path "saveSubsystem" is the widget whose click initEventHandlers
        // routes to save; "cancelSubsystem" below is routed to cancel.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveSubsystem"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveSubsystem"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">");
        builderContext.append("Ok");
        builderContext.append("</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelSubsystem"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelSubsystem"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">");
        builderContext.append("Cancel");
        builderContext.append("</button>");
        builderContext.appendNewLine();
      }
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    // A new subsystem is made, under the posted name, in the bundle of project p's subsystem field
    // when the dialog's inputs come back, just before they fill it in.
    if (EntityOperations.equals(getTemplateParameters().get("s"), null)) {
      // Traces project p to its subsystem field, fetched twice, cast to
      // "BundleProjectCustomField", follows "bundle", and calls createElement with the posted name
      // and that bundle. The posted name is read straight from the request by the subsystemName
      // widget id. "p" must have been stored by showDlg.
      getTemplateParameters().put("s", ((FieldBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueSubsystemService.getSubsystemField((Entity)getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle"), "FieldBundle")).createElement(ControllerOperations.getLabeledInputValue(getWidget("subsystemName").getWidgetId(), String.class), AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueSubsystemService.getSubsystemField((Entity)getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle")));
    }
  }

  /**
   * Runs inside a transaction frame. If the thread has no session, or one other than the
   * executor's, it opens the frame through prolog, start and epilog. Otherwise it joins the
   * running session.
   */
  public void save() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null || tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      // LONG TRANSACTION BEGIN 
      {
        if (useExec) {
          exec.start();
        }
        {
          // Commits the populated name and owner, plus any subsystem created in
          // doPopulateBindings, before the caller's closure runs. The closure therefore receives
          // "s" after its changes are stored.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // invoke (onSave) (s) 
          _FunctionTypes._void_P1_E0 closure0to1 = (_FunctionTypes._void_P1_E0)getTemplateParameters().get("onSave");
          closure0to1.invoke((Entity)getTemplateParameters().get("s"));
          // Queues two client commands: hide the dialog element, then unload this component.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editSubsystemDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editSubsystemDlg")).getWidgetId(), false));
          Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
        }
        // LONG TRANSACTION END 
      }
    } catch (Throwable ex) {
      // Under its own frame, the executor handles the failure and DoNothingException ends the
      // event quietly. When joined to an outer session, runtime exceptions are rethrown as they
      // are and checked ones are wrapped, leaving handling to the outer frame.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uses the same transaction frame and error handling as save.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null || tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      // LONG TRANSACTION BEGIN 
      {
        if (useExec) {
          exec.start();
        }
        {
          // Rolls back the pending changes of this event, including edits written by the input
          // populators and a subsystem they made new.
          DnqUtils.getCurrentTransientSession().intermediateAbort();
          // Hides and unloads the dialog the same way save does, but without calling "onSave".
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editSubsystemDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editSubsystemDlg")).getWidgetId(), false));
          Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
        }
        // LONG TRANSACTION END 
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the dialog for subsystem sub of project p; sub may be null for a new subsystem. It runs
   * in the same transaction frame as save and cancel.
   */
  public void showDlg(Entity sub, Entity p) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null || tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      // LONG TRANSACTION BEGIN 
      {
        if (useExec) {
          exec.start();
        }
        {
          // A null subsystem means "create new": the dialog creates it in project p when its inputs
          // come back (see doPopulateBindings), as each event commits on its own. p is kept for
          // that and for the defaultAssignee Load handler.
          getTemplateParameters().put("p", p);
          getTemplateParameters().put("s", sub);
          // Queues refresh, load, show and focus in that order, so the dialog is re-rendered with
          // the new "s" and "p" before it becomes visible.
          Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
          Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editSubsystemDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editSubsystemDlg")).getWidgetId(), true));
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              // Focus goes to the subsystem name input, found through its widget id.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("subsystemName").getWidgetId()));
              builderContext.append("\", []).focus();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        }
        // LONG TRANSACTION END 
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the component to render as a child of the current one. A previous child under the same
   * template name is reused if one exists, otherwise a new child is built. With no current
   * component a root named "EditSubsystemDialog" is built. In every case the template parameters
   * are replaced by the given map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditSubsystemDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditSubsystemDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
