/*
 * Builds a modal dialog in which the user picks a user group from a combo box, then passes the
 * chosen group to a callback supplied by the caller. showDlg stores the callback in the template
 * parameters and keeps the help text, confirmation function and OK label in fields. It then queues
 * responses that re-render, show and focus the dialog. renderTemplate writes the dialog markup and
 * embeds the initial combo list produced by getselectGroupComboData. OK runs submit, which either
 * calls select at once or first sends a browser confirm script that calls select back. select and
 * cancel both end by hiding the dialog, select only when the callback agrees.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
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
 * Per-dialog state is filled in by showDlg before each display, while the onGroupSelected callback
 * is kept in the template parameter map rather than in a field.
 */
public class SelectGroupDialog_HtmlTemplateComponent extends TemplateComponent {
  private Iterable<Entity> users;
  /**
   * Appended to the description div exactly as given, with no HTML escaping, unlike okButtonText;
   * when it is null the div is rendered empty.
   */
  private String help;
  /**
   * Maps the chosen group to the text of a browser confirm prompt; when it is null, submit selects
   * the group straight away without asking.
   */
  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> confirmation;
  /**
   * HTML-escaped into the OK button; set only through showDlg.
   */
  private String okButtonText;

  /**
   * Constructors differ only in which of the action controller and the parent component they pass
   * on; any argument they lack goes to the superclass as null.
   */
  public SelectGroupDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectGroupDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectGroupDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectGroupDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the template name is fixed to "SelectGroupDialog".
   */
  public SelectGroupDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectGroupDialog", templateParameters);
  }

  public SelectGroupDialog_HtmlTemplateComponent() {
    super(null, null, "SelectGroupDialog");
  }

  /**
   * The OK button click and the methodCall_submit event both lead to submit, so the button and
   * script calls share one path.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("selectGroupOk").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectGroupDialog_HtmlTemplateComponent.this.submit();
      }
    }));
    // Answers a load request from the combo with JavaScript that the client evaluates, using the
    // same builder that renderTemplate uses for the first list; prefix and skip come from the
    // request parameters.
    addEventHandler(new TemplateEventHandler(getWidget("selectGroupCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = SelectGroupDialog_HtmlTemplateComponent.this.getselectGroupComboData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        SelectGroupDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        SelectGroupDialog_HtmlTemplateComponent.this.submit();
      }
    });
    // The confirm script written by submit calls this endpoint, passing the group as the
    // __param__group string, which is converted back to an Entity here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_select")) {
      public void handle() {
        SelectGroupDialog_HtmlTemplateComponent.this.select((Entity) ControllerOperations.getEventParameter("__param__group", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        SelectGroupDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * The outer element id comes from the "id" parameter, falling back to the labeled input name of
   * selectGroupDlg, and is registered as the refresh target so a later refresh replaces this
   * element.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, no dialog markup is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Each widget element gets a cn ref path and an id built from the same names that the event
    // handlers and showDlg pass to getWidget, such as selectGroupDlg, selectGroupCombo and
    // selectGroupOk.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupDlg"))));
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectGroupDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectGroupDlg"))));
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
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectGroupDialog.Select_Group", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupComboLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupComboLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label points at the combo through the same id parameter scheme that names the combo
    // element below.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCombo")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectGroupDialog.Group", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The group currently posted for the combo, or null when none has been chosen yet; it drives
    // the input's class, text and value ids.
    final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCombo"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCombo"))));
    builderContext.append("\"");
    // The converted id of the current value is written both here as _valueId and on the inner
    // input as valueId; a null value gives whatever TypeConverterUtil makes of null.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append(" local=\"true\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCombo"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no group, the input gets the "empty" class and shows the localized "select group"
    // placeholder in place of a name.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A chosen group shows its name property, with the all-users group name for the current locale
    // passed as the default value; getselectGroupComboData labels its list entries the same way.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectGroupDialog.select_group", builderContext) : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return (String) PrimitiveAssociationSemantics.get(u, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    }.invoke(value))));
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
    builderContext.appendIndent();
    builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
    // The hidden list holds the JavaScript from getselectGroupComboData, called with an empty
    // prefix and a null skip, escaped as HTML text.
    builderContext.append(HtmlStringUtil.html(((SelectGroupDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getselectGroupComboData("", null)));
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
    // Help is optional; when it is present it is written raw, so it may carry markup.
    if (help != null) {
      builderContext.append(help);
    }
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
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // Unlike the Cancel label, the OK label is not localized here and comes from the last showDlg
    // call.
    builderContext.append(HtmlStringUtil.html(okButtonText));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    // Cancel uses a fixed localized message, not a parameter.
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
   * The fields must be set before the refresh response is queued so that the re-render shows the
   * new help text and OK label. After the refresh and load, the dialog widget is made visible and
   * the combo receives focus.
   */
  public void showDlg(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> _onGroupSelected, String help, final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> confirm, String okButtonText) {
    // A null callback leaves any earlier onGroupSelected in place; select needs one to be present,
    // so the first showDlg call must supply it.
    if (_onGroupSelected != null) {
      getTemplateParameters().put("onGroupSelected", _onGroupSelected);
    }
    this.help = help;
    this.confirmation = confirm;
    this.okButtonText = okButtonText;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupCombo")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("selectGroupCombo")).getWidgetId()));
  }

  public void submit() {
    // Reads the combo's labeled input as an Entity; when nothing is selected the method does
    // nothing and the dialog stays open.
    final Entity group = (Entity) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectGroupCombo")).getWidgetId(), Entity.class);
    if (!EntityOperations.equals(group, null)) {
      // With a confirmation function, the group is not selected on the server yet. The client
      // instead receives a script of the form if (window.confirm("prompt"))
      // Webr.Event.callMethod("path", {__param__group: "id"}), which routes back to select through
      // the methodCall_select handler only if the user accepts.
      if (confirmation != null) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"");
            // Both the prompt and the event path are escaped with JsStringUtil.stringLiteral
            // because they sit inside double-quoted JavaScript strings.
            builderContext.append(JsStringUtil.stringLiteral(confirmation.invoke(group)));
            builderContext.append("\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_select")));
            builderContext.append("\", {__param__group: \"");
            // The group travels as its typeConvertManager string, the form that the
            // methodCall_select handler converts back into an Entity.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(group)));
            builderContext.append("\"});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectGroupDialog_HtmlTemplateComponent.this)));
      } else {
        // With no confirmation function, selection happens within the same request.
        select(group);
      }
    }
  }

  /**
   * The callback's Boolean result decides whether the dialog closes: true hides it, false leaves
   * it open so the user can pick again.
   */
  public void select(final Entity group) {
    if ((Boolean) ((_FunctionTypes._return_P1_E0) getTemplateParameters().get("onGroupSelected")).invoke(group)) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupDlg")).getWidgetId(), false));
    }
  }

  /**
   * Reverts the current transient session, dropping changes not yet saved in it, before hiding the
   * dialog.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupDlg")).getWidgetId(), false));
  }

  /**
   * Builds the JavaScript for the combo list from every UserGroup entity, sorted by name. The
   * output is "var a = [...]; cr.findGlobal(comboId, []).update(a);", which the Load handler sends
   * for evaluation and renderTemplate embeds in the hidden list.
   */
  public String getselectGroupComboData(String prefix, Integer skip) {
    final Iterable<Entity> records = QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));
    final boolean remote = false;
    final int step = 20;
    // Wrapper objects let the anonymous builder below change these counters, which plain local
    // ints would not allow.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    // The size is counted first, and to is set to it, so the loop is bounded by the full result
    // and every group is listed in one batch from index 0.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");

        boolean first = true;

        // A non-empty localized placeholder becomes the first entry, with an empty id and empty
        // set to true. first is then false, so every group entry after it is preceded by a comma.
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectGroupDialog.select_group", builderContext);
        if ((emptyValue != null) && (emptyValue.length() > 0)) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }

        // Labels each group by name, using the same fallback that renderTemplate uses for the
        // selected value.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return (String) PrimitiveAssociationSemantics.get(u, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };

        int count = 0;

        // The records are skipped by from, which is 0 here, so iteration starts at the first
        // group.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();

        // For example, with three groups and a placeholder, the array becomes placeholder, g1, g2,
        // g3, and count ends at 3.
        while (iter.hasNext() && (count < to.value)) {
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
          // Entry ids use the typeConvertManager string of each group, the same form that submit
          // sends back as __param__group.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }

        // If groups remain past to, size is capped at to; otherwise size becomes from plus count,
        // 0 + 3 = 3 in the example, and exactSize is marked true.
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
        // The combo widget is found on the client by its widget id and refreshed with the array a.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectGroupCombo"))));
        builderContext.append("\", []).update(a)");

        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    // The result is JavaScript source, not markup; callers either evaluate it or HTML-escape it
    // into the page.
    return data;
  }

}
