/*
 * Runs a server-rendered dialog for creating or editing one build-configuration mapping. showDlg
 * wraps the given mapping entity and project in a TeamcityBuildConfMappingDTO held in bc. That one
 * DTO is the shared state read and written by the dialog's own inputs and by its five child
 * components (tp, bt, smq, pbf, adv). renderTemplate emits the tabbed markup and binds each input
 * back into bc, while doBuildComponentTree creates the same children under the same names without
 * markup. Change handlers clear dependent fields in bc and queue refresh or load commands for the
 * children that show them. save checks that a project and build type are chosen, persists and
 * syncs the mapping, closes the dialog and hands the entity to onSave; cancel only closes.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.IHtmlPanel;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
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

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The framework drives this component through initEventHandlers, onEnter, renderTemplate and
 * doBuildComponentTree. Callers outside it use the public showDlg to open the dialog, and save and
 * cancel are reached through the registered event paths. Rendering reads bc without a null check,
 * so showDlg has to run before the first render that gets past tryRenderHidden.
 */
public class EditBuildTypeMappingDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The edited copy of the mapping. showDlg replaces it on every call. It is passed by reference
   * as template parameter "bc" to every child, so a field set here is seen by tp, bt, smq, pbf and
   * adv the next time they render, and a field set by a child's bound input is seen here. Input
   * populators write posted values into it, and save turns it into the persisted entity.
   */
  private TeamcityBuildConfMappingDTO bc;
  /**
   * Callback that receives the entity produced by save. It is called once, as the last step of a
   * successful save. cancel and the validation early returns in save never call it. It is null
   * until showDlg has run.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * True when showDlg received no project. In that case the Main tab renders an extra project
   * combobox bound to bc, and showDlg puts the first focus on that combobox instead of on the
   * server combobox.
   */
  private boolean global;
  private Entity server;
  /**
   * Each constructor only forwards to TemplateComponent. It passes null for whichever of the
   * action controller or the parent component is not supplied. The two constructors that take no
   * template name use "EditBuildTypeMappingDialog".
   */
  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBuildTypeMappingDialog", templateParameters);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent() {
    super(null, null, "EditBuildTypeMappingDialog");
  }

  /**
   * Registers the handlers for the change and Load events of the dialog's combos and for the save
   * and cancel event paths. Two of them listen on widgets that belong to child components (tp and
   * bt), which are located through FakeTemplateComponent.getChild. Each handler finds its child by
   * the name it was registered under in renderTemplate and doBuildComponentTree, so those names
   * must stay in step.
   */
  @Override
  protected void initEventHandlers() {
    // Fires when a different project is picked in the project combobox, which is rendered only
    // when global is set. smq and pbf depend on the project, so they are both re-rendered from bc
    // after the reset.
    addEventHandler(new TemplateEventHandler(this.getWidget("selectProject").getEventName("change"), 
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The build field in bc is reset before smq and pbf are queued. Their re-render
          // therefore reads the already-reset DTO rather than a value tied to the previous
          // project.
          EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.resetBuildField();
          // smq is checked with isTemplateNotLoaded because renderTemplate makes its unwrapped
          // rendering depend on bc having a project. If smq has not been loaded yet, both smq and
          // pbf are loaded; otherwise both are refreshed. A refresh of a component whose template
          // was never loaded is not what this branch sends.
          if (((SelectMatchingQuery_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("smq")).isTemplateNotLoaded()) {
            Widget.addCommandResponseSafe(((SelectMatchingQuery_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("smq")), HtmlTemplate.load(((SelectMatchingQuery_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("smq"))));
            Widget.addCommandResponseSafe(((SelectBuildFieldAndCommand_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("pbf")), HtmlTemplate.load(((SelectBuildFieldAndCommand_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("pbf"))));
          } else {
            Widget.addCommandResponseSafe(((SelectMatchingQuery_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("smq")), HtmlTemplate.refresh(((SelectMatchingQuery_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("smq"))));
            Widget.addCommandResponseSafe(((SelectBuildFieldAndCommand_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("pbf")), HtmlTemplate.refresh(((SelectBuildFieldAndCommand_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("pbf"))));
          }
        }
      }));
    // Fires when another server is chosen. The project and build type lists come from the selected
    // server (getRest builds its client from bc.getServer()), so the earlier choices in bc are
    // dropped.
    addEventHandler(new TemplateEventHandler(this.getWidget("selectTeamcityServer").getEventName("change"), 
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // All three fields are cleared before tp and bt are refreshed. Because both children
          // receive the same bc, their refresh shows empty selections instead of ids from the
          // previously chosen server.
          EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setTeamcityProjectId(null);
          EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setTeamcityBuildTypeId(null);
          EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setTeamcityBuildTypeName(null);
          Widget.addCommandResponseSafe(((SelectTeamcityProject_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("tp")), HtmlTemplate.refresh(((SelectTeamcityProject_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("tp"))));
          Widget.addCommandResponseSafe(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("bt")), HtmlTemplate.refresh(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("bt"))));
          // Queued after the two child refreshes. It sends a command that sets the outer dialog
          // element visible again.
          Widget.addCommandResponseSafe(EditBuildTypeMappingDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")), IHtmlPanel.setVisible(EditBuildTypeMappingDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")).getWidgetId(), true));
        }
      }));
    // Listens on the project combobox inside child tp. It keeps bc's project id in step with that
    // combobox and invalidates the build type when the project really changes.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EditBuildTypeMappingDialog_HtmlTemplateComponent.this, "tp").getWidget("selectTeamcityProject").getEventName("change"), 
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // A change event that leaves no project selected returns at once. bc keeps its previous
          // project and build type, and bt is not refreshed.
          if (ControllerOperations.getLabeledInputValue(((SelectTeamcityProject_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("tp")).getWidget(ParameterUtil.getParameterString("selectTeamcityProject")).getWidgetId(), ProjectRef.class) == null) {
            return;
          }
          // objectsNotEqual handles a null id in bc. For example, if bc holds project "A" and the
          // user picks "A" again, nothing happens. If the user picks "B", the id becomes "B", the
          // build type id and name are cleared, and bt re-renders its list for "B".
          if (EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc != null && EditBuildTypeMappingDialog_HtmlTemplateComponent.objectsNotEqual(EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.getTeamcityProjectId(), ControllerOperations.getLabeledInputValue(((SelectTeamcityProject_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("tp")).getWidget(ParameterUtil.getParameterString("selectTeamcityProject")).getWidgetId(), ProjectRef.class).id)) {
            EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setTeamcityProjectId(ControllerOperations.getLabeledInputValue(((SelectTeamcityProject_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("tp")).getWidget(ParameterUtil.getParameterString("selectTeamcityProject")).getWidgetId(), ProjectRef.class).id);
            EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setTeamcityBuildTypeId(null);
            EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setTeamcityBuildTypeName(null);
            Widget.addCommandResponseSafe(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("bt")), HtmlTemplate.refresh(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("bt"))));
          }
        }
      }));
    // Listens on the build type combobox inside child bt. It copies the chosen build type's id
    // into bc.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EditBuildTypeMappingDialog_HtmlTemplateComponent.this, "bt").getWidget("selectBuildType").getEventName("change"), 
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          BuildTypeRef value = ControllerOperations.getLabeledInputValue(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("bt")).getWidget(ParameterUtil.getParameterString("selectBuildType")).getWidgetId(), BuildTypeRef.class);
          // When the selection is empty, bt is refreshed so it redraws from bc, whose build type
          // id is left as it was. When a build type is chosen, only its id is written here and the
          // build type name in bc is not touched.
          if (value == null) {
            Widget.addCommandResponseSafe(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("bt")), HtmlTemplate.refresh(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this)).get("bt"))));
          } else {
            EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setTeamcityBuildTypeId(value.id);
          }
        }
      }));
    // Answers the project combobox's request for its option list. The "prefix" and "skip" event
    // parameters are forwarded to getselectProjectData. The returned JavaScript is sent as an eval
    // response that replaces the combobox's items on the client.
    addEventHandler(new TemplateEventHandler(this.getWidget("selectProject").getEventName("Load"), 
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          String data = EditBuildTypeMappingDialog_HtmlTemplateComponent.this.getselectProjectData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
          EditBuildTypeMappingDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }));
    // Same as the project Load handler, but the list is built by getselectTeamcityServerData from
    // the TeamcityServer entities.
    addEventHandler(new TemplateEventHandler(this.getWidget("selectTeamcityServer").getEventName("Load"), 
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          String data = EditBuildTypeMappingDialog_HtmlTemplateComponent.this.getselectTeamcityServerData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
          EditBuildTypeMappingDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }));
    // Event paths for the dialog's two actions. They only delegate to save and cancel, so those
    // methods hold all validation and closing logic.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Gives allowRegularUiUpdate the value false when no value was supplied. A value set by the
   * creator of the component, including an explicit true, is left unchanged.
   */
  @Override
  protected void onEnter() {
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the whole dialog into builderContext. The layout is a toolbar, a title, a tab panel
   * with Main, Actions and Permissions tabs, and a row with the save and cancel buttons. Child
   * components are built in place at their positions. Inputs are registered as bound values so
   * that posted values flow back into bc through their populators.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The element id can be overridden by an "id" request parameter; otherwise it is the full
    // labeled name of editTeamcityMappingDialog. It is stored as the refresh element id, so later
    // refreshes of this component replace this element.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityMappingDialog"));
    this.setRefreshElementId(id);

    // When tryRenderHidden reports that it has handled the output, none of the markup below is
    // produced and no child is built in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // The outer dialog element. Its cn attribute carries the ref path that the widget lookups for
    // "editTeamcityMappingDialog" (used by showDlg, save and cancel) resolve against.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editTeamcityMappingDialog"));
    builderContext.append("\"");
    // Adds the template-parameter attributes to the element being opened. The same call follows
    // each element that gets a cn ref path.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId lets an "id" parameter override the generated id. The result is HTML-escaped because
    // it is written inside a double-quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityMappingDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel tc-mapping jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty anchor named getFocus, placed first in the toolbar, and an anchor named
    // closeEditTeamcityMappingDialog follow. Neither is referenced by any handler in this
    // component.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditTeamcityMappingDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditTeamcityMappingDialog"))));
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
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.TeamCity_Mapping", builderContext);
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
    builderContext.append(" cn=\"");
    // Tab container. watchState "tab" ties it to the page-state key "tab", the same key that save
    // and cancel set to "Main" before the dialog closes.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mappingDialogTabs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mappingDialogTabs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" watchState=\"");
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Navigation cell for the Main tab. Its tabid value matches the "Main" string that save and
    // cancel store under "tab".
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("Main"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.Main", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Everything up to endContentBlock is collected into the named block rather than written in
    // place. All three tabs use the same block name, and addContentPlaceholder further down emits
    // the collected bodies inside jt-tabpanel-content, after the navigation table.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_mappingDialogTabs");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The project combobox exists only for a dialog opened without a project. When a project is
    // given, the project change handler and the project Load handler have no widget in the page to
    // respond to.
    if (global) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute uses the same id parameter fallback as the combobox id, so both
      // resolve to the same value.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.{YouTrack}_Project", builderContext, HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // registerInputValue returns the value to display, seeded from bc.getProject(). The
      // populator writes the posted entity back with bc.setProject, so a submitted choice reaches
      // the shared DTO before any handler reads it.
      final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(bc.getProject(), new ValuePopulator() {
  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
    BoundValue<Entity> __bv = _bv;
    EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setProject(__bv.getParameterValue(Entity.class));
  }
}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProject"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"))));
      builderContext.append("\"");
      // The combobox carries the converted id of the current value twice: as _valueId on the
      // wrapper and as valueId on the inner input. Both are produced by
      // TypeConverterUtil.toString(value).
      builderContext.append(" class=\"combobox tc-mapping-input\" customClass=\"tc-mapping-input\" _valueId=\"");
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // The "empty" class is added only when no project is bound; otherwise the class attribute is
      // left blank.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // Shows the project's name, or IssueFolderImpl.getNullName() when the name is null, and an
      // empty string when no project is bound. getselectProjectData uses the same name rendering,
      // so the shown text matches the list entries.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity p) {
            return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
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
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Server combobox, rendered in every mode. It is the first field when global is false, and
    // showDlg focuses it in that case.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityServerLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServerLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServer")));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.mapping.teamcity_server")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Bound like the project combobox. The current value comes from bc.getServer(), and a posted
    // server is written back through bc.setServer. getRest reads that value in save.
    final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(bc.getServer(), new ValuePopulator() {
  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
    BoundValue<Entity> __bv = _bv;
    EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setServer(__bv.getParameterValue(Entity.class));
  }
}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServer"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityServer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServer"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox tc-mapping-input\" customClass=\"tc-mapping-input\" _valueId=\"");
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServer"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A server is shown by its url attribute, with null as the default, which is the same text
    // getselectTeamcityServerData puts in the list.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity ts) {
          return (String)PrimitiveAssociationSemantics.get(ts, "url", String.class, null);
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Builds child tp with the shared bc as its only parameter. The child lookups in the event
    // handlers and in save cast the component stored under "tp" to
    // SelectTeamcityProject_HtmlTemplateComponent.
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("bc", ((EditBuildTypeMappingDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).bc);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "tp";
      // A child already created under this name in an earlier pass is reused and only receives the
      // new parameters. Its widgets and state therefore survive a re-render, and only a first
      // render constructs a new child.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectTeamcityProject_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent to attach to. The child is then constructed
      // detached, and the addChildTemplateComponent step below is skipped.
      childTemplateComponent = new SelectTeamcityProject_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name must equal the key "tp" that getChildrenTemplateComponents(...).get("tp") uses
    // in the handlers and in save.
    childTemplateComponent.setRefName("tp");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child into the same builder, so its markup appears at this point of the Main tab
    // body.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    final Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    // Child bt receives the same bc instance as tp. That shared instance lets the tp change
    // handler clear the build type in bc and then refresh bt so it shows the cleared state.
    childTemplateParameters1.put("bc", ((EditBuildTypeMappingDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).bc);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      final String childTemplateName = "bt";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new SelectBuildType_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new SelectBuildType_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("bt");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("Actions"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.Actions", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Body of the Actions tab, collected into the same block name as the Main body. It appears
    // second because it is collected second.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_mappingDialogTabs");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-data\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuilds"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processRedBuilds"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuilds"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox gets checked="checked" only when the bound value converts to true through
    // InputUtil.toBoolean. On submit, the populator stores the posted state as a boolean through
    // bc.setProcessRedBuilds.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(bc.getProcessRedBuilds(), new ValuePopulator() {
  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
    BoundValue<Boolean> __bv = _bv;
    EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setProcessRedBuilds(__bv.getParameterValue(boolean.class));
  }
}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuilds"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processRedBuildsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuildsLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuilds")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.Process_Red_Builds", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.Take_TeamCity_red_builds_into_account", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRelatedIssues"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processRelatedIssues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRelatedIssues"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Same binding pattern as processRedBuilds, writing to bc.setProcessRelatedIssues.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(bc.getProcessRelatedIssues(), new ValuePopulator() {
  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
    BoundValue<Boolean> __bv = _bv;
    EditBuildTypeMappingDialog_HtmlTemplateComponent.this.bc.setProcessRelatedIssues(__bv.getParameterValue(boolean.class));
  }
}), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRelatedIssues"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processRelatedIssuesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRelatedIssuesLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRelatedIssues")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.Process_related_issues", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.Process_issues_mentioned_in_commit_comments_or_a_build_comment", builderContext);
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
    // smq and pbf are the children that the project change handler loads or refreshes together.
    // Both receive the field bc directly rather than through the cast used for tp and bt.
    final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    childTemplateParameters2.put("bc", bc);
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      final String childTemplateName = "smq";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new SelectMatchingQuery_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new SelectMatchingQuery_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("smq");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // The wrapper is tied to smq. shouldRenderUnWrapped returns true only while bc has a project,
    // so smq's unwrapped markup depends on a project being chosen, either passed to showDlg or
    // picked in the project combobox.
    new AbstractWrapper(childTemplateComponent2) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return !EntityOperations.equals((((EditBuildTypeMappingDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).bc.getProject(), null);
      }
    };
    // Built after the wrapper is set up, so the wrapper's decision is in place when smq renders.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    final Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
    childTemplateParameters3.put("bc", bc);
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent6 != null) {
      final String childTemplateName = "pbf";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new SelectBuildFieldAndCommand_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new SelectBuildFieldAndCommand_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("pbf");
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("Permissions"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.Permissions", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Body of the Permissions tab, the third and last one collected into the shared block name.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_mappingDialogTabs");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Child adv is the only child placed in the Permissions tab. No handler in this component
    // looks it up by name.
    final Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
    childTemplateParameters4.put("bc", bc);
    TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent8 != null) {
      final String childTemplateName = "adv";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 == null) {
        childTemplateComponent4 = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
      } else {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      }
    } else {
      childTemplateComponent4 = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
    }
    childTemplateComponent4.setRefName("adv");
    TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent9 != null) {
      currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Emits the three tab bodies collected under this block name, in the order they were
    // collected: Main, Actions, Permissions.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_mappingDialogTabs");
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
    // Footer with the save and cancel buttons. Their cn ref paths are "save" and "cancel", and the
    // dialog's event paths for those actions are registered in initEventHandlers.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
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

  /**
   * Builds the component tree without producing markup. It creates or reuses the same five
   * children under the same names and in the same order as renderTemplate. The handlers look up
   * tp, bt, smq and pbf by these names, so adding, renaming or reordering a child here has to be
   * mirrored in renderTemplate. Unlike renderTemplate, this path sets no ref names and puts no
   * wrapper around smq.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
childTemplateParameters.put("bc", ((EditBuildTypeMappingDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).bc);
TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
TemplateComponent childTemplateComponent;
if (currentTemplateComponent != null) {
  final String childTemplateName = "tp";
  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
  // An existing child from an earlier pass is reused with fresh parameters, keeping its state,
  // exactly as in renderTemplate.
  if(childTemplateComponent != null) {
    childTemplateComponent.setTemplateParameters(childTemplateParameters);
  } else {
    childTemplateComponent = new SelectTeamcityProject_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
  }
  // The child is registered under its template name, which is how
  // getChildrenTemplateComponents(...) finds it later.
  currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
} else {
  // Without a current component, the child is created from parameters alone and stays detached
  // from any parent.
  childTemplateComponent = new SelectTeamcityProject_HtmlTemplateComponent(childTemplateParameters);
}
TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
final Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
childTemplateParameters1.put("bc", ((EditBuildTypeMappingDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).bc);
TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
TemplateComponent childTemplateComponent1;
if (currentTemplateComponent1 != null) {
  final String childTemplateName = "bt";
  childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
  if(childTemplateComponent1 != null) {
    childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
  } else {
    childTemplateComponent1 = new SelectBuildType_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
  }
  currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
} else {
  childTemplateComponent1 = new SelectBuildType_HtmlTemplateComponent(childTemplateParameters1);
}
TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
final Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
childTemplateParameters2.put("bc", bc);
TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
TemplateComponent childTemplateComponent2;
if (currentTemplateComponent2 != null) {
  final String childTemplateName = "smq";
  childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
  if(childTemplateComponent2 != null) {
    childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
  } else {
    childTemplateComponent2 = new SelectMatchingQuery_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
  }
  currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
} else {
  childTemplateComponent2 = new SelectMatchingQuery_HtmlTemplateComponent(childTemplateParameters2);
}
TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
final Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
childTemplateParameters3.put("bc", bc);
TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
TemplateComponent childTemplateComponent3;
if (currentTemplateComponent3 != null) {
  final String childTemplateName = "pbf";
  childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
  if(childTemplateComponent3 != null) {
    childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
  } else {
    childTemplateComponent3 = new SelectBuildFieldAndCommand_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
  }
  currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
} else {
  childTemplateComponent3 = new SelectBuildFieldAndCommand_HtmlTemplateComponent(childTemplateParameters3);
}
TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
final Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
childTemplateParameters4.put("bc", bc);
TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
TemplateComponent childTemplateComponent4;
if (currentTemplateComponent4 != null) {
  final String childTemplateName = "adv";
  childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
  if(childTemplateComponent4 != null) {
    childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
  } else {
    childTemplateComponent4 = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
  }
  currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
} else {
  childTemplateComponent4 = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(childTemplateParameters4);
}
TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
  }

  /**
   * Runs on the save event. Both required selections are checked first; if one is missing, only a
   * highlight command is queued and nothing is persisted. Otherwise the steps are: persist bc,
   * flush, sync names through a client for the selected server, flush again, close and unload the
   * dialog, reset the tab state, and finally hand the entity to onSave.
   */
  public void save() {
    // The check reads the value posted for tp's project combobox, not bc. A missing project stops
    // the save with a "Value is required" highlight on that combobox before the build type is even
    // checked.
    if (ControllerOperations.getLabeledInputValue(((SelectTeamcityProject_HtmlTemplateComponent)(getChildrenTemplateComponents(this)).get("tp")).getWidget(ParameterUtil.getParameterString("selectTeamcityProject")).getWidgetId(), ProjectRef.class) == null) {
      Widget.addCommandResponseSafe(((SelectTeamcityProject_HtmlTemplateComponent)(getChildrenTemplateComponents(this)).get("tp")).getWidget(ParameterUtil.getParameterString("selectTeamcityProject")), (HtmlComboBoxComponent.highlight(((SelectTeamcityProject_HtmlTemplateComponent)(getChildrenTemplateComponents(this)).get("tp")).getWidget(ParameterUtil.getParameterString("selectTeamcityProject")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Value_is_required"))));
      return;
    }
    // Same check for bt's build type combobox. It is reached only when a project is selected, so
    // at most one field is highlighted per attempt.
    if (ControllerOperations.getLabeledInputValue(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(this)).get("bt")).getWidget(ParameterUtil.getParameterString("selectBuildType")).getWidgetId(), BuildTypeRef.class) == null) {
      Widget.addCommandResponseSafe(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(this)).get("bt")).getWidget(ParameterUtil.getParameterString("selectBuildType")), (HtmlComboBoxComponent.highlight(((SelectBuildType_HtmlTemplateComponent)(getChildrenTemplateComponents(this)).get("bt")).getWidget(ParameterUtil.getParameterString("selectBuildType")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Value_is_required"))));
      return;
    }
    // getOrCreate turns the DTO into the entity that is flushed, synced and passed to onSave.
    // Everything after this line works on that entity, not on bc.
    final Entity _bc = bc.getOrCreate();
    // The first flush writes the edited mapping before syncNames runs against it. The cast
    // resolves the persistent class "TeamcityBuildConfMapping" for the entity, and getRest builds
    // a client for bc's selected server. The second flush then commits whatever syncNames changed
    // before the dialog closes.
    DnqUtils.getCurrentTransientSession().flush();
    ((TeamcityBuildConfMappingImpl)DnqUtils.getPersistentClassInstance(_bc, "TeamcityBuildConfMapping")).syncNames(this.getRest(), _bc);
    DnqUtils.getCurrentTransientSession().flush();
    // The dialog is hidden first and then unloaded, with both commands queued on the response. A
    // later showDlg loads the template again.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    // Stores "Main" under the page-state key "tab", the key the tab container watches, so the next
    // time the dialog is shown it starts on the Main tab rather than on the tab used last.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.util.PageStateStore.getInstance().put(\"tab\", \"Main\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    // Called last, after persistence and the close commands. The callback therefore receives an
    // entity that has already been flushed, and it can queue its own responses after the dialog
    // has gone.
    onSave.invoke(_bc);
  }

  /**
   * Closes without persisting. bc is not written to any entity and is replaced on the next
   * showDlg, so edits made in the dialog are dropped. The tab state is reset to "Main" just as in
   * save, but here before the hide and unload commands.
   */
  public void cancel() {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.util.PageStateStore.getInstance().put(\"tab\", \"Main\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Opens the dialog. _bc and _project are wrapped in a new TeamcityBuildConfMappingDTO, the
   * callback is stored, and global is derived from whether a project was passed. The load, show
   * and focus commands are queued in that order. Calling it again replaces bc, onSave and global,
   * so state from an earlier opening does not carry over.
   */
  public void showDlg(Entity _bc, _FunctionTypes._void_P1_E0<? super Entity> _onSave, Entity _project) {
    bc = new TeamcityBuildConfMappingDTO(_bc, _project);
    onSave = _onSave;
    // EntityOperations.equals with null is used as the null test for the project. For example, a
    // call from a project's own settings passes a project, so global is false and the project
    // combobox is not rendered.
    global = EntityOperations.equals(_project, null);
    // The template is loaded before the show command is queued, so setVisible targets a dialog
    // element that the loaded template contains.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")).getWidgetId(), true));
    // Focus goes to the first field in the Main tab: the project combobox when it exists,
    // otherwise the server combobox.
    if (global) {
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectProject")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("selectProject")).getWidgetId()));
    } else {
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectTeamcityServer")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("selectTeamcityServer")).getWidgetId()));
    }
  }

  /**
   * Builds the REST client from the server currently in bc, so a server change made in the dialog
   * is used by save's syncNames. createAndCheck is handed whatever bc holds, including no server
   * if none was chosen.
   */
  public TeamcityRest getRest() {
    return TeamcityRest.createAndCheck(bc.getServer());
  }

  /**
   * Builds the JavaScript that fills the project combobox. It declares an array of {text, id,
   * empty} objects and passes it to update on the widget found with cr.findGlobal. The candidates
   * are the projects the current user can get with Permission.UPDATE_PROJECT.
   */
  public String getselectProjectData(String prefix, Integer skip) {
    final Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident());
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    // The window starts at from = 0 and ends at to = the total count, so one response carries
    // every project.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    // ContentBuilder.toString runs the closure against a builder for this component and returns
    // the text. The size, to and from values are held in Wrappers so the closure can both read and
    // update them.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // Same name rendering as the project combobox's displayed value, falling back to
        // IssueFolderImpl.getNullName() when the name is null.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity p) {
            return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        // QueryOperations.skip with from = 0 starts at the first record.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // Stops at whichever comes first, the end of the records or to entries. Since to equals
        // the total size, every record is emitted.
        while (iter.hasNext()&& count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma goes before every entry except the first, which keeps the array literal valid,
          // including when there are no records and the result is "var a = [];".
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both text and id pass through JsStringUtil.stringLiteral because they are placed
          // inside double-quoted JavaScript strings.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // Example: with 3 projects, from = 0 and to = 3, the loop emits 3 entries and exhausts the
        // iterator, so size becomes 0 + 3 = 3, to becomes 3 and exactSize becomes true. If the
        // iterator still had records, size would instead be set to to.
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
        // The widget id of selectProject is looked up through the builder's current component and
        // escaped as a JavaScript string literal. update(a) then replaces the combobox items with
        // the array built above.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectProject"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Same structure as getselectProjectData, but over every TeamcityServer entity, with each entry
   * labelled by its url and aimed at the selectTeamcityServer widget.
   */
  public String getselectTeamcityServerData(String prefix, Integer skip) {
    // No permission filter is applied here: queryGetAll returns all TeamcityServer entities.
    final Iterable<Entity> records = QueryOperations.queryGetAll("TeamcityServer");
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // A server without a url is rendered from null, the default passed to
        // PrimitiveAssociationSemantics.get. This matches the text the server combobox shows for
        // its bound value.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity ts) {
            return (String)PrimitiveAssociationSemantics.get(ts, "url", String.class, null);
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext()&& count < to.value) {
          count++;
          Entity r = iter.next();
          if (!first) {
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
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectTeamcityServer"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null-aware inequality for the project id comparison. Examples: (null, null) gives false,
   * (null, "x") gives true, ("a", "a") gives false, and ("a", "b") gives true. The left value's
   * equals decides whenever left is not null.
   */
  private static boolean objectsNotEqual(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
}
