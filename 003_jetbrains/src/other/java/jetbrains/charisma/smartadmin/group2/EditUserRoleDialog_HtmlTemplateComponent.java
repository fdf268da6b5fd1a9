/*
 * Renders and drives a dialog that assigns a role, optionally limited to a set of projects, to the
 * entity a caller passes as "ur". showDlg stores that entity, the preselected role and the
 * preselected projects in the component's template variables and parameters, then queues refresh,
 * show and focus commands. renderTemplate and the two combobox Load handlers read the same "r" and
 * "projects" parameters to emit markup or JavaScript. save reads the submitted combobox values,
 * rejects a missing role, and hands the result to the "onSubmit" callback from the template
 * parameters, while cancel aborts pending changes. Each public action joins the current
 * transaction for the executor's session or opens its own.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Widgets named editUserRoleDlg, roleRole, roleProjects, addRoleButton and cancelRoleButton are
 * looked up by these literal names in the markup, the handlers and the actions, so renaming one
 * means changing every getWidget, getRefPath and getFullLabeledInputName call that uses it.
 */
public class EditUserRoleDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in whether a controller, a parent component and an initial
   * parameter map are supplied; whichever is not given reaches the superclass as null or is left
   * out.
   */
  public EditUserRoleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name argument the template name is fixed to "EditUserRoleDialog";
   * getTemplateComponent uses the no-argument form when no parent component is being rendered.
   */
  public EditUserRoleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUserRoleDialog", templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent() {
    super(null, null, "EditUserRoleDialog");
  }

  /**
   * Registers two kinds of handlers: client widget events (two button clicks and two combobox
   * loads) and named method-call paths, so cancel and save can be reached from the buttons or by
   * calling methodCall_cancel and methodCall_save directly.
   */
  @Override
  protected void initEventHandlers() {
    // The Cancel button delegates to the same method as the methodCall_cancel path below, so both
    // routes get identical transaction handling.
    addEventHandler(new TemplateEventHandler(getWidget("cancelRoleButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditUserRoleDialog_HtmlTemplateComponent.this.cancel();
      }
    }
    ));
    // The Ok button runs save, which may keep the dialog open when no role is chosen.
    addEventHandler(new TemplateEventHandler(getWidget("addRoleButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditUserRoleDialog_HtmlTemplateComponent.this.save();
      }
    }
    ));
    // Answers the role combobox's load request with a script rather than HTML; the script replaces
    // the client-side list with every Role entity.
    addEventHandler(new TemplateEventHandler(getWidget("roleRole").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // All Role entities sorted by name, with "<no role>" standing in for a role that has no
        // name, both for ordering and for the text shown below.
        final Iterable<Entity> records = SortOperations.sort("Role", "name", null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>");
          }
        }
        ), true);
        // ContentBuilder collects the text written by the closure and the result is sent as an
        // eval response, so the client executes it.
        EditUserRoleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // With two roles named Admin and Dev the script reads cr.findGlobal("<widget id>",
            // []).update([{text: "Admin", id: "<id1>", empty: false, styleClass: ""},{text: "Dev",
            // id: "<id2>", empty: false, styleClass: ""}]); and with no roles it ends in
            // update([]);.
            builderContext.append("cr.findGlobal(\"");
            // Each value written between double quotes in this script passes through
            // stringLiteral, which is used here to fit it inside a JavaScript string literal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("roleRole").getWidgetId()));
            builderContext.append("\", []).update([");
            // first suppresses the comma before the first element, so separators appear only
            // between items and the array stays valid for zero, one or many roles.
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity r) {
                return (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
              }
            };
            // records was computed outside the closure, so this loop only formats entities and
            // runs no query of its own.
            for (Entity r : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The id string comes from the typeConvertManager bean; the same conversion produces
              // _valueId, valueId and _id in the rendered markup, so client entries and rendered
              // values use matching ids.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
        , false, EditUserRoleDialog_HtmlTemplateComponent.this)));
      }
    }
    ));
    // Project combobox load: the script passes two arrays to update, first the selectable projects
    // and then the ids of the preselected ones.
    addEventHandler(new TemplateEventHandler(getWidget("roleProjects").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditUserRoleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("roleProjects").getWidgetId()));
            builderContext.append("\", []).update([");
            boolean first = true;
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity p) {
                return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
              }
            };
            // Selectable projects are those the current user holds READ_PROJECT on, sorted by name
            // with "<undefined>" for unnamed ones; renderTemplate repeats the same query, so
            // changing one means changing both.
            for (Entity r : Sequence.fromIterable(SortOperations.sort("Project", "name", ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) CurrentUserResidence.getResident()), "User")).getProjects(PermissionImpl.READ_PROJECT, ((Entity) CurrentUserResidence.getResident())), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
              public Comparable select(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
              }
            }
            ), true))) {
              // v is the display name for this entity; unnamed projects render as "<undefined>".
              final String v = renderer.invoke(r);
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              // For projects Alpha (id a1) and Beta (id b2) with only Beta preselected the script
              // ends in update([{name: "Alpha", id: "a1"},{name: "Beta", id: "b2"}], ["b2"]);.
              builderContext.append("{name: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            // A separate flag restarts comma handling for the second array.
            boolean _first = true;
            // The preselected projects come from the "projects" template parameter, registered as
            // a bound input under the roleProjects input name; its populator writes request values
            // back into that same parameter, so once populated the list reflects the submitted
            // choice rather than the value showDlg stored.
            for (Entity r : Sequence.fromIterable(InputUtil.<Entity>toSequence(builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(BoundValue.create((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"), new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedBoundValue = boundValue;
                builderContext.getCurrentTemplateComponent().getTemplateParameters().put("projects", typedBoundValue.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects")), true)))) {
              if (!(_first)) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              // The second array holds only id strings, not names, because the client already
              // received names in the first array.
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
        , false, EditUserRoleDialog_HtmlTemplateComponent.this)));
      }
    }
    ));
    // Method-call paths let the client invoke cancel, save and showDlg by name, independent of any
    // widget.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditUserRoleDialog_HtmlTemplateComponent.this.cancel();
      }
    }
    );
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        EditUserRoleDialog_HtmlTemplateComponent.this.save();
      }
    }
    );
    // showDlg's three arguments are read from the event parameters __param__ur, __param__r and
    // __param__projects, the last as a plain Iterable.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        EditUserRoleDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.<Entity>getEventParameter("__param__ur", Entity.class), ControllerOperations.<Entity>getEventParameter("__param__r", Entity.class), ControllerOperations.<Iterable>getEventParameter("__param__projects", Iterable.class));
      }
    }
    );
  }

  /**
   * cancel, save and showDlg all consult this executor to decide whether to open their own
   * transaction or join the running one.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing is prepared before rendering; every value is read inside renderTemplate itself.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Emits the dialog markup: a tools bar with focus and close anchors, the title, a role combobox,
   * a multi-select project list with checkboxes, a note, and the Ok and Cancel buttons.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // setRefreshElementId runs before the hidden check, so the outer element's id is recorded even
    // when tryRenderHidden skips the body.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserRoleDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the dialog's markup is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
										builderContext.appendIndent();
										// Elements with a cn attribute carry the widget's
										// reference path plus the template parameter attributes,
										// so they can be addressed as widgets by name.
										builderContext.append("<div");
											builderContext.append(" cn=\"");
											builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserRoleDlg"));
											builderContext.append("\"");
										HtmlComponentUtil.addTemplateParamAttributes(builderContext);
										// The id attribute is HTML-escaped after checkId, since it
										// is written inside a double-quoted attribute.
										builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserRoleDlg"))) + "\"");
										builderContext.append(" class=\"jt-panel jt-dialog\"");
										builderContext.append(" style=\"width: 225px\"");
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
										builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))) + "\"");
										builderContext.append(" class=\"jt-dialod-focus\"");
										builderContext.append(" href=\"javascript:void(0)\"></a>");
										builderContext.appendNewLine();
										builderContext.appendIndent();
										builderContext.append("<a");
											builderContext.append(" cn=\"");
											builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditUserDlg"));
											builderContext.append("\"");
										HtmlComponentUtil.addTemplateParamAttributes(builderContext);
										builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditUserDlg"))) + "\"");
										builderContext.append(" class=\"jt-dialog-close\"");
										builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
										builderContext.appendNewLine();
										builderContext.decreaseIndent();
										builderContext.appendIndent();
										builderContext.append("</div>");
										builderContext.appendNewLine();
										builderContext.appendIndent();
										// The title and button captions are fixed text; only role
										// and project names come from data.
										builderContext.append("<div class=\"jt-panel-title\">Assign Role</div>");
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
										builderContext.append("<div");
										builderContext.append(" class=\"jt-panel\"");
										builderContext.append(" style=\"width: 18em\"");
										builderContext.append(">");
										builderContext.appendNewLine();
										builderContext.increaseIndent();
										builderContext.appendIndent();
										builderContext.append("<div class=\"jt-panel-content\">");
										builderContext.appendNewLine();
										builderContext.increaseIndent();
										builderContext.appendIndent();
										builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
										builderContext.append(">");
										builderContext.appendNewLine();
										builderContext.increaseIndent();
										builderContext.appendIndent();
										{
											builderContext.append("<label");
												builderContext.append(" cn=\"");
												builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleRoleLabel"));
												builderContext.append("\"");
											HtmlComponentUtil.addTemplateParamAttributes(builderContext);
											builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRoleLabel"))) + "\"");
											builderContext.append(" for=\"");
											builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole")));
											builderContext.append("\">");
											builderContext.append("Role");
											builderContext.append("</label>");
										}
										builderContext.appendNewLine();
										// The preselected role comes from the "r" parameter and is
										// registered under the roleRole input name with a plain
										// InputValue, with no populator, unlike the project list,
										// so request values are not written back into "r".
										final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(new InputValue<Entity>((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole")), false);
										builderContext.appendIndent();
										builderContext.append("<div cn=\"");
										builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleRole"));
										builderContext.append("\"");
										HtmlComponentUtil.addTemplateParamAttributes(builderContext);
										// _valueId on the wrapper and valueId on the input both
										// carry the converted id of the preselected role.
										builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole"))) + "\" _valueId=\"" + HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)) + "\" class=\"combobox\">");
										builderContext.appendNewLine();
										builderContext.increaseIndent();
										builderContext.appendIndent();
										builderContext.append("<div class=\"inputWrapper\">");
										builderContext.appendNewLine();
										builderContext.increaseIndent();
										builderContext.appendIndent();
										builderContext.append("<input name=\"" + HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole"))) + "\" autocomplete=\"off\" class=\"");
										// With no preselected role the input gets class "empty"
										// and an empty value; otherwise its value is the role
										// name, or "<no role>" when the role has none.
										if (EntityOperations.equals(value, null)) {
											builderContext.append("empty");
										}
										;
										builderContext.append("\"");
										builderContext.append(" value=\"" + HtmlStringUtil.html((EntityOperations.equals(value, null) ?
										"" :
										new _FunctionTypes._return_P0_E0<String>() {
					public String invoke() {
						return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "<no role>");
					}
				}.invoke()
											)) + "\"");
										builderContext.append(" valueId=\"" + HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)) + "\"");
										builderContext.append("/>");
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
										builderContext.decreaseIndent();
										builderContext.appendIndent();
										builderContext.append("</div>");
										builderContext.appendNewLine();
										builderContext.appendIndent();
										builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
										builderContext.append(">");
										builderContext.appendNewLine();
										builderContext.increaseIndent();
										builderContext.appendIndent();
										{
											builderContext.append("<label");
												builderContext.append(" cn=\"");
												builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleProjectsLabel"));
												builderContext.append("\"");
											HtmlComponentUtil.addTemplateParamAttributes(builderContext);
											builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjectsLabel"))) + "\"");
											builderContext.append(" for=\"");
											builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects")));
											builderContext.append("\">");
											builderContext.append("Projects");
											builderContext.append("</label>");
										}
										builderContext.appendNewLine();
										builderContext.appendIndent();
										// The project combobox has no cn of its own on this
										// wrapper; the roleProjects widget is the input inside it.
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
											builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleProjects"));
											builderContext.append("\"");
										HtmlComponentUtil.addTemplateParamAttributes(builderContext);
										builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects"))) + "\"");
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
										// hasOptions records whether the loop wrote any item, so
										// an empty project list still shows a placeholder entry.
										boolean hasOptions = false;
										_FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
				public String invoke(Entity p) {
					return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
				}
			};
										// Same query and order as the roleProjects load handler,
										// so server-rendered items and script-loaded items agree.
										for (Entity r : Sequence.fromIterable(SortOperations.sort("Project", "name", ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) CurrentUserResidence.getResident()), "User")).getProjects(PermissionImpl.READ_PROJECT, ((Entity) CurrentUserResidence.getResident())), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
											public Comparable select(Entity it) {
												return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
											}
										}

			), true))) {
											hasOptions = true;
											final String v = renderer.invoke(r);
											// An item is marked checked when the project is in the
											// "projects" selection, else unchecked; with Alpha and
											// Beta listed and only Beta preselected, Alpha's span
											// gets "checkbox unchecked" and Beta's "checkbox
											// checked". The selection is registered again on each
											// pass under the same input name.
											String c = (QueryOperations.contains(InputUtil.<Entity>toSequence(builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(BoundValue.create((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"), new ValuePopulator() {
												public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
													BoundValue<Iterable<Entity>> typedBoundValue = boundValue;
													builderContext.getCurrentTemplateComponent().getTemplateParameters().put("projects", typedBoundValue.getParameterValues(Entity.class));
												}
											}
		), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects")), true)), r) ?
												"checked" :
												"unchecked"
											);
											builderContext.appendIndent();
											// _id is the converted entity id, the same string the
											// load script sends as id.
											builderContext.append("<li _id=\"" + HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)) + "\">");
											builderContext.appendNewLine();
											builderContext.increaseIndent();
											builderContext.appendIndent();
											builderContext.append("<span class=\"checkbox ");
											builderContext.append(c);
											builderContext.append("\">&nbsp;</span>");
											builderContext.appendNewLine();
											builderContext.appendIndent();
											builderContext.append("<span>");
											// Project names are HTML-escaped here because they
											// land in element text, not in a script string.
											builderContext.append(HtmlStringUtil.html(v));
											builderContext.append("</span>");
											builderContext.appendNewLine();
											builderContext.decreaseIndent();
											builderContext.appendIndent();
											builderContext.append("</li>");
											builderContext.appendNewLine();
										}
										// The placeholder carries _id "nomatch" instead of a
										// project id.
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
										builderContext.appendIndent();
										builderContext.append("");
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
										// This component passes an empty project selection to
										// onSubmit unchanged; the note only tells the user how it
										// is meant.
										builderContext.append("No projects mean all projects.");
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
										// The Ok button is the addRoleButton widget, whose click
										// runs save; Cancel below is cancelRoleButton, bound to
										// cancel.
										builderContext.append("<button");
											builderContext.append(" cn=\"");
											builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addRoleButton"));
											builderContext.append("\"");
										HtmlComponentUtil.addTemplateParamAttributes(builderContext);
										builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addRoleButton"))) + "\"");
										builderContext.append(" class=\"jt-button\"");
										builderContext.append(">Ok</button>");
										builderContext.appendNewLine();
										builderContext.appendIndent();
										builderContext.append("<button");
											builderContext.append(" cn=\"");
											builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelRoleButton"));
											builderContext.append("\"");
										HtmlComponentUtil.addTemplateParamAttributes(builderContext);
										builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelRoleButton"))) + "\"");
										builderContext.append(" class=\"jt-button\"");
										builderContext.append(">Cancel</button>");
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
   * Nothing to populate here; the project list's values are written back by the populator
   * registered during render and load.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Closes the dialog without calling onSubmit, after aborting pending changes in the current
   * transient session.
   */
  public void cancel() {
    // Transaction guard shared by the three actions: when the thread has no session, or a
    // different one from the executor's, the method opens its own with prolog and closes it with
    // epilog; otherwise it joins the one already running and does neither.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        // start runs only for a transaction this method opened itself.
        exec.start();
      }
      // The abort comes before the hide, so if it throws, the dialog stays visible and the
      // exception path below runs.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();  //do not continue execution of event handler
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog receives the session prolog returned and runs only when this method opened it,
      // including after a DoNothingException.
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Submits the dialog: validates the role, passes the result to the parent's callback, then hides
   * the dialog.
   */
  public void save() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The role is read from the submitted roleRole input, not from the "r" parameter; with none
      // selected, "Select role" is shown and the dialog stays open. Otherwise onSubmit, which must
      // be present in the template parameters, receives the "ur" variable stored by showDlg, the
      // selected role and the selected projects, possibly empty.
      if (EntityOperations.equals(ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId(), Entity.class), null)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Select role"));
      } else {
        ((_FunctionTypes._void_P3_E0<Entity, Entity, Iterable<Entity>>) getTemplateParameters().get("onSubmit")).invoke(((Entity) getTemplateVariables().get("ur")), ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId(), Entity.class), ControllerOperations.<Entity>getLabeledInputValues(getWidget(ParameterUtil.getParameterString("roleProjects")).getWidgetId(), Entity.class, true));
        // The dialog closes only after onSubmit returns; if the callback throws, the exception
        // path runs and the dialog stays visible.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")).getWidgetId(), false));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();  //do not continue execution of event handler
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Prepares and opens the dialog for one assignment: ur is kept so save can return it to
   * onSubmit, while r and projects become the initial values shown in the two comboboxes.
   */
  public void showDlg(Entity ur, Entity r, Iterable<Entity> projects) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // ur goes into template variables, which save reads back; r and projects go into the
      // parameters that renderTemplate and the load handlers read.
      getTemplateVariables().put("ur", ur);
      getTemplateParameters().put("r", r);
      getTemplateParameters().put("projects", projects);
      // The entries are stored before refresh is queued, so the re-rendered dialog shows the new
      // role and projects; the commands follow in this order: refresh, load, show the dialog,
      // focus the role combobox.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("roleRole")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();  //do not continue execution of event handler
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Returns the component for a render: inside a parent it reuses the child already known under
   * templateName, keeping that instance and its state, and creates one only when none exists.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.<EditUserRoleDialog_HtmlTemplateComponent>getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Without a current component the new instance has no parent and the default template name;
      // templateName is not used on this path.
      templateComponent = new EditUserRoleDialog_HtmlTemplateComponent();
    }
    // In both branches the given map replaces the component's template parameters, including
    // "onSubmit", "r" and "projects".
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
