/*
 * Renders a modal dialog for picking one user from a paged, prefix-searched combo box, and reports
 * the choice through a callback. A caller opens it with a showDlg overload. That stores the
 * callback in the template parameters and the user source, help text and confirmation function in
 * fields, then refreshes and shows the dialog. The combo's Load events call
 * getselectUserComboData, which returns JavaScript feeding one page of matches to the combo.
 * Submitting runs submit, sometimes through a browser confirm round trip, then save hides the
 * dialog and invokes the callback; cancel reverts the transient session and hides.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.service.UserFilterService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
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
 * Holds the state that showDlg sets and that rendering and the data loader read; the selection
 * callback is kept in the template parameters rather than in a field.
 */
public class SelectUserDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Base sequence searched when no filter is set; it is passed to UserFilterService.search as is,
   * including when null.
   */
  private Iterable<Entity> users;
  /**
   * Text placed below the combo on render; it is written only when non-null.
   */
  private String help;
  /**
   * Given the chosen user, yields the question shown in the browser confirm box; when null, submit
   * saves without asking.
   */
  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> confirmation;
  /**
   * Alternative user source to users; showDlg rejects receiving both at once.
   */
  private UserFilterService.Filter filter;
  /**
   * Each constructor forwards to TemplateComponent, passing null for whichever of the action
   * controller or parent is not supplied; the two without a name use the template name
   * SelectUserDialog.
   */
  public SelectUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectUserDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectUserDialog", templateParameters);
  }
  public SelectUserDialog_HtmlTemplateComponent() {
    super(null, null, "SelectUserDialog");
  }
  /**
   * Wires client events to this component: the combo's Load event and the method-call events
   * emitted by the template and by the script that submit builds.
   */
  @Override
  protected void initEventHandlers() {
    // Load reads prefix and skip from the request and answers with a script the client evaluates;
    // a missing skip reaches FilterUtil.skip as null.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("selectUserCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = SelectUserDialog_HtmlTemplateComponent.this.getselectUserComboData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        SelectUserDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        SelectUserDialog_HtmlTemplateComponent.this.submit();
      }
    });
    // The save event is the second half of submit's confirm round trip: __param__user arrives as
    // the string made by typeConvertManager and is converted back to an Entity here.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        SelectUserDialog_HtmlTemplateComponent.this.save((Entity)ControllerOperations.getEventParameter("__param__user", Entity.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        SelectUserDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_hide")) {
      @Override
      public void handle() {
        SelectUserDialog_HtmlTemplateComponent.this.hide();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_show")) {
      @Override
      public void handle() {
        SelectUserDialog_HtmlTemplateComponent.this.show();
      }
    });
  }
  /**
   * Writes the dialog markup; each interactive element gets a cn ref path and an id built from its
   * labeled input name, so handlers and getWidget lookups can find it.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id defaults to the dialog's full labeled input name unless an id parameter is supplied,
    // and it becomes the element that HtmlTemplate.refresh replaces.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserDlg"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports it has handled the render, no dialog markup is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserDlg"))));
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectUserDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The localizer writes the SelectUserDialog.Select_User title text straight into the builder.
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectUserDialog.Select_User", builderContext);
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
    // value is the combo's current selection; it drives the placeholder choice and both valueId
    // attributes below.
    final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox user-merge-group-dlg-combo\" customClass=\"user-merge-group-dlg-combo\" _valueId=\"");
    // _valueId here and valueId on the input carry the same TypeConverterUtil string of value.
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // The empty class together with the localized select_user text marks the input as showing a
    // placeholder rather than a user.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A chosen user is shown in the VISIBLE_NAME_LOGIN_EMAIL style that the data loader also uses
    // for list entries, so the input text matches the list item.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectUserDialog.select_user", builderContext) : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The help block is written only when showDlg received non-null help text.
    if (help != null) {
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.append(help);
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCancel"))));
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
   * The overloads chain into the six-argument form, filling each omitted argument with null.
   */
  public void showDlg() {
    this.showDlg(null);
  }
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected) {
    this.showDlg(_onUserSelected, null);
  }
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected, Iterable<Entity> _users) {
    this.showDlg(_onUserSelected, _users, null);
  }
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected, Iterable<Entity> _users, String help) {
    this.showDlg(_onUserSelected, _users, help, null);
  }
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected, Iterable<Entity> _users, String help, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> _confirmation) {
    this.showDlg(_onUserSelected, _users, help, _confirmation, null);
  }
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected, Iterable<Entity> _users, String help, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> _confirmation, UserFilterService.Filter _filter) {
    // users and filter are alternative sources for the search in getselectUserComboData, so
    // supplying both is rejected before any state changes.
    if (_users != null && _filter != null) {
      throw new IllegalArgumentException("Can't use filter and base seq simultaneously");
    }
    // A null callback leaves any onUserSelected already in the template parameters in place, so
    // reopening without a callback reuses the earlier one.
    if (_onUserSelected != null) {
      this.getTemplateParameters().put("onUserSelected", _onUserSelected);
    }
    // The fields are set before the refresh so the re-rendered markup and later Load events see
    // the new values; unlike onUserSelected, they are overwritten even with null.
    this.help = help;
    this.users = _users;
    this.confirmation = _confirmation;
    this.filter = _filter;
    // The refresh re-renders the template, then show loads it, makes the dialog visible and
    // focuses the combo.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    this.show();
  }
  /**
   * Reads the combo's selected entity; with nothing selected, submit does nothing and the dialog
   * stays open.
   */
  public void submit() {
    final Entity user = (Entity)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("selectUserCombo")).getWidgetId(), Entity.class);
    if (!EntityOperations.equals(user, null)) {
      // With a confirmation function the user is not saved here: the response is a script that
      // asks window.confirm and, on yes, fires methodCall_save with the user as a string, which
      // the save handler turns back into the entity.
      if (confirmation != null) {
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"");
            // confirmation runs on the server at submit time, so the question is fixed then;
            // stringLiteral escapes it for the double-quoted JS string.
            builderContext.append(JsStringUtil.stringLiteral(confirmation.invoke(user)));
            builderContext.append("\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_save")));
            builderContext.append("\", {__param__user: \"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(user)));
            builderContext.append("\"});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        this.save(user);
      }
    }
  }
  /**
   * The dialog is hidden first, then the onUserSelected callback stored by showDlg receives the
   * user.
   */
  private void save(Entity user) {
    this.hide();
    ((_FunctionTypes._void_P1_E0<Entity>)this.getTemplateParameters().get("onUserSelected")).invoke(user);
  }
  /**
   * The current transient session is reverted, discarding its pending entity changes, before the
   * dialog is hidden.
   */
  private void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    this.hide();
  }
  /**
   * Unloads the template and sets the dialog widget invisible; show does the reverse and also
   * focuses the combo.
   */
  private void hide() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectUserDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectUserDlg")).getWidgetId(), false));
  }
  private void show() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectUserDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("selectUserDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("selectUserCombo")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("selectUserCombo")).getWidgetId()));
  }
  /**
   * Builds the script answering one combo Load request: a JS array a of up to step user entries
   * from the computed offset, then a call to the combo's update with size, from, to and paging
   * flags.
   */
  @SuppressWarnings("unchecked")
  public String getselectUserComboData(String prefix, Integer skip) {
    // filter wins when set; otherwise users is searched. A null prefix is searched as the empty
    // string.
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        return (SelectUserDialog_HtmlTemplateComponent.this.filter == null ? ((UserFilterService)ServiceLocator.getBean("userFilterService")).search(prefix, SelectUserDialog_HtmlTemplateComponent.this.users) : ((UserFilterService)ServiceLocator.getBean("userFilterService")).search(prefix, SelectUserDialog_HtmlTemplateComponent.this.filter));
      }
    }.invoke(prefix == null ? "" : prefix);
    boolean remote = true;
    // step is the page size: at most 20 records are emitted per request.
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // total count is unknown up front; it is narrowed once the page is read
    size.value = Integer.MAX_VALUE;
    // to comes from FilterUtil.skip using the requested skip, the provisional size and step; from
    // comes from FilterUtil.substract using to and step; records are read starting at from.
    to.value = FilterUtil.skip(skip, size.value, step);
    from.value = FilterUtil.substract(to.value, step);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // When the localized placeholder is non-empty, a leading entry with an empty id and empty:
        // true stands for no selection; it does not count toward step.
        String emptyValue = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectUserDialog.select_user", builderContext);
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer;
        renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
          }
        };
        int count = 0;
        // QueryOperations.skip drops the first from records; the loop then takes at most step of
        // the rest.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < step) {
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
        // If a record remains after the page, the total is still unknown and size is reported as
        // to. Otherwise the list ended here: with from 20 and 7 records read, size and to both
        // become 27 and exactSize is true.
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
        // update gets the entries, size, from, to, whether size is below step, step and exactSize;
        // with from 0 and 5 records, size is 5, so the size-below-step flag is true.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectUserCombo"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(size.value < step));
        builderContext.append(", ");
        builderContext.append(String.valueOf(step));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
