/*
 * Renders and drives a modal dialog that assigns a role, optionally limited to some projects, to
 * an entity supplied by the caller. showDlg stores that entity in the field ur, puts the
 * preselected role ("r") and project set ("projects") into the template parameters, and queues
 * refresh, load, show and focus responses. renderTemplate emits the HTML: a single-choice role
 * combobox and a multi-choice list of the projects the current user can read, with items found in
 * "projects" marked checked. Client events fill these lazily: "Load" on the role combobox calls
 * getroleRoleData, and "load" on the project list returns a script that lists every readable
 * project and the selected ids. OK runs save, which demands a role and then hides the dialog and
 * calls the "onSubmit" parameter; Cancel reverts the current transient session and hides the
 * dialog.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The only instance state is ur; the role, project set and submit callback all live in the
 * template parameter map, which showDlg and the bound-input populators write and renderTemplate
 * and save read.
 */
public class EditUserRoleDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The entity being edited, as passed to showDlg and handed back unchanged as the first argument
   * of onSubmit. It stays null until showDlg runs, so a save before that passes null to the
   * callback.
   */
  private Entity ur;

  /**
   * The first two constructors pass a null action controller and keep the parent component, so
   * they serve as a nested component.
   */
  public EditUserRoleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-level constructors pass a null parent; this one keeps the given controller and template
   * name.
   */
  public EditUserRoleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent(
      TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent,
      String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These last two constructors fix the template name to "EditUserRoleDialog" and pass no
   * controller or parent.
   */
  public EditUserRoleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUserRoleDialog", templateParameters);
  }

  public EditUserRoleDialog_HtmlTemplateComponent() {
    super(null, null, "EditUserRoleDialog");
  }

  @Override
  protected void initEventHandlers() {
    // Button clicks go to the same private cancel and save methods that the methodCall_ event
    // paths below use.
    addEventHandler(new TemplateEventHandler(getWidget("cancelRoleButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke()  {
        cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("addRoleButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke()  {
        save();
      }
    }));
    // The role combobox asks for its options through its "Load" event. The reply is a script that
    // the client evaluates, built by getroleRoleData from the "prefix" and "skip" event
    // parameters.
    addEventHandler(new TemplateEventHandler(getWidget("roleRole").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke()  {
        String data = getroleRoleData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // The project list uses a separate lower-case "load" event. It answers with a script of the
    // form cr.findGlobal(id, []).update([options], [selectedIds]) that the client evaluates.
    addEventHandler(new TemplateEventHandler(getWidget("roleProjects").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke()  {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext)  {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "roleProjects"))));
            builderContext.append("\", []).update([");
            // The first flag puts a comma before every element except the first, so the emitted
            // JavaScript array has no leading or trailing comma.
            boolean first = true;
            // A project with no name shows the fallback name from IssueFolderImpl.getNullName().
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity project)  {
                return ((String)PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
              }
            };
            // The options are the projects on which the current user (the resident) holds
            // READ_PROJECT. The resident is converted to its persistent UserImpl to reach
            // getProjects, which is the same query renderTemplate uses for the static list.
            for (Entity r : ListSequence.fromList(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_PROJECT, CurrentUserResidence.getResident()))) {
              String v = renderer.invoke(r);
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(JsStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id is the typeConvertManager string form of the entity. renderTemplate writes
              // the same form into each li _id, so script options and rendered items can be
              // matched by id.
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            builderContext.append("], [");
            boolean _first = true;
            // Selected ids come from the "projects" parameter, registered as a bound input under
            // the roleProjects input name. When values are posted, the populator writes them back
            // into "projects" as entities. For example, readable projects A and B with projects =
            // {B} produce update([{name: "A", id: "idA"},{name: "B", id: "idB"}], ["idB"]).
            for (Object r : Sequence.fromIterable(InputUtil.toSequence((Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"), new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>>  __bv = (BoundValue<Iterable<Entity>> )_bv;
                builderContext.getCurrentTemplateComponent().getTemplateParameters().put("projects", __bv.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects"), true, new Object[0]), true)))) {
              // _first does the same comma handling for the second array, on its own, because the
              // two arrays are written one after the other.
              if (!(_first)) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              builderContext.append("\"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditUserRoleDialog_HtmlTemplateComponent.this)));
      }
    }));
    //methodCall_cancel handler
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditUserRoleDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    //methodCall_save handler
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditUserRoleDialog_HtmlTemplateComponent.this.save();
      }
    });
  }

  /**
   * The dialog element id comes from the editUserRoleDlg input name and is set as the refresh
   * element id, so a later HtmlTemplate.refresh replaces this element. tryRenderHidden may write
   * the hidden form instead and end rendering early.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserRoleDlg"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserRoleDlg"));
    builderContext.append("\"");
    // Each widget element gets a cn ref path, the template parameter attributes and an id run
    // through checkId. Event names from getWidget and getWidgetId are resolved against these ids,
    // so all three should change together.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserRoleDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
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
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditUserDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    // The close link has a widget id, but initEventHandlers registers no handler for it.
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserRoleDialog.Assign_Role", builderContext);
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
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel ");
    // InlineClassIdMap turns the fixed inline-style key into the CSS class name added to this
    // panel.
    builderContext.append(InlineClassIdMap.getInstance().getId("EditUserRoleDialog_7wsjqg_b0a0a0a0a2a0a"));
    builderContext.append("\"");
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
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleRoleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRoleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same getParameterString("id", ...) form as the dialog id,
    // so it points at the roleRole element rendered below.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserRoleDialog.Role", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The preselected role "r" is registered as an input value under the roleRole input name.
    // After a post, save reads the chosen role back under that name through getLabeledInputValue.
    Entity value = ((Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole"), true, new Object[0]), false));
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleRole"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole"))));
    builderContext.append("\"");
    // _valueId on the wrapper and valueId on the input both carry the converted id of the current
    // role.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleRole"), new Object[0])));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no role selected, the input gets the class "empty" and an empty value, so no role name
    // is shown.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A role without a name shows "<no role>". html() escapes it, so the angle brackets appear as
    // text.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null)? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity r) {
        return ((String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"));
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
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
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleProjectsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjectsLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserRoleDialog.Projects", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The multi-choice combobox is built by hand. Its inner input has a cn and an id but no name
    // attribute, and the checked state of each item is carried by span classes.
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
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects"))));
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
    // hasOptions records whether the loop emitted any item, so the "nomatch" placeholder below is
    // written only for an empty project list.
    boolean hasOptions = false;
    _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity project)  {
        return ((String)PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
      }
    };
    // This is the same READ_PROJECT query as the project "load" handler, so the static list and
    // the script-driven update show the same projects.
    for (Entity r : ListSequence.fromList(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_PROJECT, CurrentUserResidence.getResident()))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // Each project is marked "checked" when it appears in the bound "projects" sequence and
      // "unchecked" otherwise. The bound input is registered again on each pass of the loop under
      // the same roleProjects name.
      String c = QueryOperations.contains(InputUtil.toSequence((Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>>  __bv = (BoundValue<Iterable<Entity>> )_bv;
          builderContext.getCurrentTemplateComponent().getTemplateParameters().put("projects", __bv.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleProjects"), true, new Object[0]), true)), r) ? "checked" : "unchecked";
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // The _id uses the same typeConvertManager string as the ids in the "load" script, so the
      // client can match checked items to entities.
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
    // With no readable projects, a single "nomatch" item is shown. Its text is pre-escaped as
    // &lt;empty list&gt;.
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserRoleDialog.If_no_projects_are_selected_role_will_apply_to_all_projects", builderContext);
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
    // The OK button is addRoleButton, which the click handler wires to save. Cancel
    // (cancelRoleButton) is wired to cancel.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addRoleButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addRoleButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelRoleButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelRoleButton"))));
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

  /**
   * The current transient session is reverted before the dialog is unloaded and hidden, which
   * drops any changes made in that session while the dialog was open.
   */
  private void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    hide();
  }

  /**
   * With no role posted, an error message is queued and the dialog stays open. Otherwise the
   * dialog is hidden first and then "onSubmit" is called with (ur, chosen role, chosen projects).
   * The callback must be a three-argument _void_P3_E0: a missing parameter causes a
   * NullPointerException and a different type causes a ClassCastException.
   */
  private void save() {
    if (EntityOperations.equals((Entity)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId(), Entity.class), null)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditUserRoleDialog_TemplateController.Select_role")));
    } else {
      // Role and projects are read again from the posted labeled inputs of the roleRole and
      // roleProjects widgets. The projects call passes true as its extra argument.
      hide();
      ((_FunctionTypes._void_P3_E0)getTemplateParameters().get("onSubmit")).invoke(ur, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId(), Entity.class), ControllerOperations.getLabeledInputValues(getWidget(ParameterUtil.getParameterString("roleProjects")).getWidgetId(), Entity.class, true));
    }
  }

  /**
   * The parameters are set before HtmlTemplate.refresh so that the re-render picks up the new role
   * and projects. The dialog is made visible only after refresh and load, and focus then goes to
   * the role combobox.
   */
  public void showDlg(Entity ur, Entity r, Iterable<Entity> projects) {
    this.ur = ur;
    getTemplateParameters().put("r", r);
    getTemplateParameters().put("projects", projects);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("roleRole")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("roleRole")).getWidgetId()));
  }

  /**
   * hide unloads the template and then queues setVisible(false) on the dialog widget. Both cancel
   * and the success path of save call it.
   */
  private void hide() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editUserRoleDlg")).getWidgetId(), false));
  }

  /**
   * Returns a script that defines the array a of role options and passes it to the roleRole
   * combobox's update. Every Role is read from the store, sorted by name ascending.
   */
  public String getroleRoleData(final String prefix, Integer skip) {
    final Iterable<Entity> records = QueryOperations.query(QueryOperations.queryGetAll("Role"), "Role", new SortByProperty(null, "name", true));
    final boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // from starts at 0 and to equals the total count, so the loop below emits every role in a
    // single reply.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext)  {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // A role with no name is listed as "<no role>". JsStringUtil.stringLiteral escapes text
        // and id before they go inside the JavaScript quotes.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity r) {
            return ((String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"));
          }
        };
        int count = 0;
        // skip by from.value (0 here) starts the iterator at the first sorted role. count stops
        // output once to.value items have been written.
        Iterator<Entity> iter = Sequence.<Entity>fromIterable(((Iterable<Entity>)QueryOperations.<Entity>skip(records, from.value))).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // When records remain after the loop, size is capped at to. Otherwise size becomes the
        // exact number emitted. For example, with 3 roles, size = to = 3, the loop writes 3 items,
        // the iterator is exhausted, and size becomes 0 + 3 = 3 with exactSize set to true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The update call targets the roleRole widget by id, which the client must already have
        // registered through findGlobal.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "roleRole"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

}
